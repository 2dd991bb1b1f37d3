// Stand-in for the Google Play Billing library (a store service not rebuilt here): see README.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku, orderId, token;
    private final long time;
    boolean acknowledged;

    Purchase(String sku, String orderId, long time, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.time = time;
        this.token = token;
    }

    /** The product bought. */
    public String g() {
        return sku;
    }

    /** The order id. */
    public String a() {
        return orderId;
    }

    /** The purchase time. */
    public long d() {
        return time;
    }

    /** The purchase token. */
    public String e() {
        return token;
    }

    /** The state: 1 purchased (the stand-in has no pending purchase). */
    public int c() {
        return 1;
    }

    /** Whether the purchase is acknowledged. */
    public boolean h() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** The purchases owned. */
        public List<Purchase> a() {
            return purchases;
        }
    }
}
