/*
 * Posts a purchase-verification JSON request to a caller-supplied URL and turns the HTTP reply
 * into a Result for the billing code. A 200 reply carries a timestamp, a signature and an optional
 * subscription expiry. Other status codes are sorted into "retry later" or "rejected". Network and
 * parse failures inside the request block are reported as retry rather than thrown.
 */
package com.syrenor.libs.billing.google;

import com.syrenor.libs.core.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApolloReceiptVerifierServer implements ReceiptVerifierServer {

    /**
     * Milliseconds, so 10 seconds, applied both to connecting and to waiting for data on the
     * socket.
     */
    private static final int TIMEOUT = 10000;

    @Override
    public Result verify(String url, JSONObject request) throws Exception {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

        // A new client is built for every call, so no connection state is shared between
        // verifications.
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpRequest = new HttpPost(url);
        // Errors from building the entity or the HttpPost (for example a malformed URL) happen
        // before the try block and propagate to the caller through "throws Exception".
        httpRequest.setEntity(new StringEntity(request.toString()));
        httpRequest.setHeader("Accept", "application/json");
        httpRequest.setHeader("Content-type", "application/json");

        // We will fill this object with response data and return to caller.
        Result result = new Result();

        try {
            HttpResponse response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            String responseString = EntityUtils.toString(response.getEntity());

            // getString throws if "timestamp" or "signature" is missing. The outer catch then
            // overwrites SUCCESS with KEEP_TRYING.
            if (responseCode == 200) {
                result.code = ResultCode.SUCCESS;
                JSONObject responseJson = new JSONObject(responseString);
                result.timestamp = responseJson.getString("timestamp");
                result.signature = responseJson.getString("signature");

                // An absent or non-numeric expiry becomes 0. For example "1700000000" parses to
                // that many seconds, while "abc" yields 0.
                String subExpireTimestamp_string = responseJson.optString("sub_expiration_ts", null);
                if (subExpireTimestamp_string != null) {
                    try {
                        result.subscriptionExpireTimestampSec = Long.parseLong(subExpireTimestamp_string);
                    } catch (Exception e) {
                        result.subscriptionExpireTimestampSec = 0;
                    }
                } else {
                    result.subscriptionExpireTimestampSec = 0;
                }
            } else if(responseCode >= 500 || responseCode == 403) {
                // This doesn't mean that the purchase is invalid.  Keep trying.
                result.code = ResultCode.KEEP_TRYING;
            } else {
                // Purchase invalidated!
                result.code = ResultCode.FAILURE;
            }
            Logger.log(this, "Validation result: code=%d, response=%s", responseCode, responseString);
        } catch (Exception e) {
            // Timeouts and I/O errors land here and are treated as transient.
            result.code = ResultCode.KEEP_TRYING;
            Logger.log(this, "Exception: %s", e.getMessage());
        }
        return result;
    }
}
