package com.syrenor.libs.billing;

/**
 * Supplies the player id sent with each receipt verification request.
 */
public interface CustomPlayerIdProvider {

    /**
     * Gives no player id, so requests carry no "player_id".
     */
    CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider() {
        @Override
        public String onCustomPlayerIdRequested() {
            return null;
        }
    };

    /**
     * @return the player id, or null for none
     */
    String onCustomPlayerIdRequested();
}
