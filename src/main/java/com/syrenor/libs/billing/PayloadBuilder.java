package com.syrenor.libs.billing;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies the custom payload sent with each receipt verification request.
 */
public interface PayloadBuilder {

    /**
     * Sends no payload.
     */
    PayloadBuilder EMPTY = new PayloadBuilder() {
        @Override
        public Map<String, String> onPayloadRequested() {
            return Collections.emptyMap();
        }
    };

    /**
     * @return the payload, or null or an empty map for none
     */
    Map<String, String> onPayloadRequested();
}
