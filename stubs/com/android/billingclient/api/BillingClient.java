// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Its own builder. Answers come from PlayStore on the main looper, never inside the call that
 * asked.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int SERVICE_DISCONNECTED = 9;
        int FEATURE_NOT_SUPPORTED = 10;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * The client is ready at once and setup always reports OK, and disconnection is never
     * reported. The real library connects to the Play service and can report failure or a lost
     * connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : PlayStore.catalogue) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(ok(), found));
    }

    /**
     * The product type in params is ignored, so every owned purchase comes back, whereas the real
     * library returns only purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned = PlayStore.getOwnedPurchases();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), owned));
    }

    /**
     * No purchase screen appears. The outcome comes from PlayStore (already owned, paid, or else
     * canceled), and the call returns OK whatever follows, whereas the real library shows the Play
     * purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            productIds.add(p.productDetails.getProductId());
        }
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> bought = null;
        for (Purchase purchase : PlayStore.owned) {
            if (!Collections.disjoint(purchase.getProducts(), productIds)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (code == BillingResponseCode.USER_CANCELED && PlayStore.nextFlowPaid) {
            PlayStore.nextFlowPaid = false;
            int order = ++PlayStore.orders;
            try {
                Purchase purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA.stand-in." + order)
                        .put("purchaseToken", "token-" + order)
                        .put("products", new JSONArray(productIds))
                        .put("accountId", params.obfuscatedAccountId)
                        .put("state", Purchase.PurchaseState.PURCHASED).toString(), "");
                PlayStore.addOwnedPurchase(purchase);
                bought = new ArrayList<>();
                bought.add(purchase);
                code = BillingResponseCode.OK;
            } catch (JSONException e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final BillingResult result = new BillingResult(code, "");
        final List<Purchase> purchases = bought;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return ok();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = PlayStore.owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
