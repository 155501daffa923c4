package com.syrenor.libs.billing.google;

import org.json.JSONObject;

/**
 * Sends one receipt verification request to a server and reads its answer.
 */
public interface ReceiptVerifierServer {

    /**
     * @param url     the server's address
     * @param request the purchase and the player's data
     * @return the server's answer; an exception counts as {@link ResultCode#KEEP_TRYING}
     */
    Result verify(String url, JSONObject request) throws Exception;

    enum ResultCode {
        /** The server answered; the signature says whether the receipt is valid. */
        SUCCESS,
        /** No final answer; ask again later. */
        KEEP_TRYING,
        /** The receipt is invalid. */
        FAILURE
    }

    class Result {
        public ResultCode code;
        /** Server time, part of the signed data. */
        public String timestamp;
        /** Base64 SHA1withRSA signature of the purchase and the timestamp. */
        public String signature;
        /** Subscription expiry in seconds, or 0 when not given. */
        public long subscriptionExpireTimestampSec;
    }
}
