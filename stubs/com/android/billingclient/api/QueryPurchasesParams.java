// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

/** Its own builder; every owned purchase is answered. */
public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
