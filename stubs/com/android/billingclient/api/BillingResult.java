// Stand-in for the Google Play Billing library (a store service not rebuilt here): see README.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }

    /** The debug message. */
    public String a() {
        return debugMessage;
    }
}
