// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The one store behind every BillingClient, as one Play service is on a device: its catalogue,
 * the purchases the user owns and whether the next purchase flow is paid. All start empty and
 * unpaid; only a test's own calls change them.
 */
public class PlayStore {
    static final List<ProductDetails> catalogue = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean nextFlowPaid = false;
    static int orders = 0;

    public static void addProduct(ProductDetails productDetails) {
        catalogue.add(productDetails);
    }

    public static void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextFlowPaid = false;
    }
}
