/*
 * Connects to the Play Billing service, loads product details for the running package's block of
 * one-time and subscription ids, then gathers the user's purchases, posts each one to a regional
 * server and consumes the successful ones on Play. Control runs as a callback chain: a successful
 * setup queries one-time details, that response queries subscription details, and each details
 * response queries purchases. processPurchases drops lists with an order id already seen, sends
 * subscription purchases to UserStateFetch and hands the list to a background thread that verifies
 * signatures and POSTs each purchase. Results return through the multi-listener, which consumes
 * successes on Play, removes the progress dialog and loads the buyer's profile page. The launch
 * methods read products from the detail maps, so those maps must be filled before a purchase can
 * start.
 */
package com.alreren.kogamaplugin;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;
import com.alreren.kogamaplugin.paymentutil.IabKogamaResult;
import com.alreren.kogamaplugin.paymentutil.Security;
import com.alreren.kogamaplugin.paymentutil.UserState;
import com.alreren.kogamaplugin.paymentutil.UserStateFetch;
import com.alreren.kogamaplugin.simpleui.KogamaProgressDialog;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is every billing callback at once: the same instance is passed as purchase listener,
 * connection listener, purchases-query listener, consume listener and product-details listener, so
 * all responses land in the methods below.
 */
public class InAppBillingManager implements UserStateFetch.IContinuePurchaseFlow,
        LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener,
        PurchasesResponseListener, ConsumeResponseListener, ProductDetailsResponseListener {
    private static final String TAG = "Kogama.IABManager";
    /**
     * Built by initialize(); each call there replaces it with a fresh client.
     */
    private BillingClient billingClient;
    private KogamaWebViewActivity kogamaWebViewActivity = null;
    private KogamaProgressDialog kogamaProgressDialog = null;
    /**
     * Block length in LIST_OF_SUB_PRODUCTS per package; the sub offsets are multiples of it.
     */
    private static final int SUBS_PER_PACKAGE = 3;
    /**
     * Block length in LIST_OF_INAPP_PRODUCTS per package; the in-app offsets 7 and 14 are
     * multiples of it.
     */
    private static final int INAPPS_PER_PACKAGE = 7;
    private boolean PriorityQueryUsed = false;
    /**
     * Receives the latest purchase list that passed the repeat check in processPurchases,
     * including null when the billing callback delivered none.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * Start index of this package's block in LIST_OF_SUB_PRODUCTS; querySubProductDetails takes
     * SUBS_PER_PACKAGE ids from it. For "com.alreren.kogama" offset 3 gives subList(3, 6), its
     * monthly, quarterly and annual ids. The running package must be a key here, because unboxing
     * a missing entry throws NullPointerException.
     */
    private static final Map<String, Integer> subSkuOffset = new HashMap<String, Integer>() {
        {
            put("com.alreren.devkogama", 0);
            put("com.alreren.testkogama", 0);
            put("com.alreren.friends_kogama", 6);
            put("com.alreren.brkogama", 0);
            put("com.alreren.kogama", 3);
        }
    };
    /**
     * Same scheme for LIST_OF_INAPP_PRODUCTS with blocks of INAPPS_PER_PACKAGE ids. For
     * "com.alreren.friends_kogama" offset 14 gives subList(14, 21), its gold_02 to gold_08;
     * offset 0 selects the brkogama block.
     */
    private static final Map<String, Integer> inappSkuOffset = new HashMap<String, Integer>() {
        {
            put("com.alreren.devkogama", 0);
            put("com.alreren.testkogama", 0);
            put("com.alreren.friends_kogama", 14);
            put("com.alreren.brkogama", 0);
            put("com.alreren.kogama", 7);
        }
    };

    /**
     * Gates logDebug; while false, the start and end messages from flagStartAsync and flagEndAsync
     * are not written.
     */
    boolean mDebugLog = false;
    String mDebugTag = "InAppBillingMnager";

    // Is setup done?
    boolean mSetupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    boolean mDisposed = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    boolean mAsyncInProgress = false;

    // (for logging/debugging)
    // if mAsyncInProgress == true, what asynchronous operation is in progress?
    String mAsyncOperation = "";

    public MutableLiveData<Map<String, SkuDetails>> subSkusWithSkuDetails = new MutableLiveData<>();
    public MutableLiveData<Map<String, SkuDetails>> inappSkusWithSkuDetails = new MutableLiveData<>();

    /**
     * Filled by onProductDetailsResponse with postValue, which sets the value later on the main
     * thread, so getValue() stays null until then; read by consumeKoGaMaExecute and
     * LaunchSubscriptionPurchaseFlow, keyed by product id.
     */
    public MutableLiveData<Map<String, ProductDetails>> subProductsWithProductDetails = new MutableLiveData<>();
    /**
     * One-time counterpart, keyed by product id; read by consumeKoGaMaExecute and
     * LaunchPurchaseFlow.
     */
    public MutableLiveData<Map<String, ProductDetails>> inAppProductsWithProductDetails = new MutableLiveData<>();

    /**
     * Order ids already handed to processing; isUnchangedPurchaseList adds to it, and in this
     * class it is only cleared in the constructor, so an order id is processed at most once per
     * manager instance.
     */
    public List<String> purchaseIDs = new ArrayList<String>();
    /**
     * Order matters: each package's ids must stay contiguous and SUBS_PER_PACKAGE long to match
     * subSkuOffset. This list is also the membership test that tells subscriptions from one-time
     * products.
     */
    private static final List<String> LIST_OF_SUB_PRODUCTS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("com.alreren.brkogama.subscription_tier01_monthly");
            add("com.alreren.brkogama.subscription_tier01_quarterly");
            add("com.alreren.brkogama.subscription_tier01_annual");
            add("com.alreren.kogama.subscription_tier01_monthly");
            add("com.alreren.kogama.subscription_tier01_quarterly");
            add("com.alreren.kogama.subscription_tier01_annual");
            add("com.alreren.friends_kogama.subscription_tier01_monthly");
            add("com.alreren.friends_kogama.subscription_tier01_quarterly");
            add("com.alreren.friends_kogama.subscription_tier01_annual");
        }
    });

    /**
     * Contiguous blocks of INAPPS_PER_PACKAGE ids per package, matching inappSkuOffset; inserting,
     * removing or reordering an id shifts every later block.
     */
    private static final List<String> LIST_OF_INAPP_PRODUCTS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("com.alreren.brkogama.gold_02");
            add("com.alreren.brkogama.gold_03");
            add("com.alreren.brkogama.gold_04");
            add("com.alreren.brkogama.gold_05");
            add("com.alreren.brkogama.gold_06");
            add("com.alreren.brkogama.gold_07");
            add("com.alreren.brkogama.gold_08");
            add("com.alreren.kogama.gold_02");
            add("com.alreren.kogama.gold_03");
            add("com.alreren.kogama.gold_04");
            add("com.alreren.kogama.gold_05");
            add("com.alreren.kogama.gold_06");
            add("com.alreren.kogama.gold_07");
            add("com.alreren.kogama.gold_08");
            add("com.alreren.friends_kogama.gold_02");
            add("com.alreren.friends_kogama.gold_03");
            add("com.alreren.friends_kogama.gold_04");
            add("com.alreren.friends_kogama.gold_05");
            add("com.alreren.friends_kogama.gold_06");
            add("com.alreren.friends_kogama.gold_07");
            add("com.alreren.friends_kogama.gold_08");
        }
    });

    /**
     * Keeps the activity as context for the billing client, toasts, dialogs and page loads, then
     * starts the asynchronous setup chain; nothing is ready when the constructor returns.
     */
    public InAppBillingManager(KogamaWebViewActivity kogamaWebViewActivity) {
        this.kogamaWebViewActivity = kogamaWebViewActivity;
        Log.d(TAG, "Starting setup.");

        this.PriorityQueryUsed = false;
        // Starts with no known order ids, so every purchase found by the first query counts as
        // new.
        this.purchaseIDs.clear();
        initialize();
    }

    /**
     * Setup completes later in onBillingSetupFinished, and purchase updates from launched flows
     * arrive in onPurchasesUpdated because this instance is set as the listener.
     */
    public void initialize() {
        // Create the Billing Client object
        // A reference to BillingClient is kept as a member variable so it can be used in subsequent steps.
        // enablePendingPurchases() needs to be called as of Billing library 2.0.
        billingClient = BillingClient.newBuilder(kogamaWebViewActivity)
                .enablePendingPurchases()//Needed >>>>as of Google Play Billing Library version 2.0
                .setListener(this)
                .build();


        // Connect to Google Play
        billingClient.startConnection(this);
    }

    /**
     * Called to notify that connection to billing service was lost.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Only logged; the client is not restarted here, so later queries and launches see
        // isReady() return false.
        Log.d(TAG, "Billing Service Disconnected.");
    }

    /**
     * Called to notify that setup is complete. On success the in-app product details are queried.
     *
     * @param billingResult The finalized BillingResult, including the response code and a debug message.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int billingResponse = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + billingResponse + " " +
                billingResult.getDebugMessage());
        // Only OK continues to the product query; every other code, listed or not, ends the setup
        // chain with nothing loaded.
        switch (billingResponse) {
            case BillingClient.BillingResponseCode.OK:
                queryInAppProductDetails();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ERROR:
            default:
                break;
        }
    }

    /**
     * Callback for one consumed purchase with its server result.
     */
    public interface OnConsumeKogamaFinishedListener {
        void onConsumeKogamaFinished(Purchase purchase, IabKogamaResult result);
    }

    /**
     * Callback for a batch; results.get(i) belongs to purchases.get(i).
     */
    public interface OnConsumeKogamaMultiFinishedListener {
        void onConsumeKogamaMultiFinished(List<Purchase> purchases,
                                          List<IabKogamaResult> results);
    }

    /**
     * Single-purchase handler: on success it removes the dialog and provisions the purchase, on
     * failure it shows the server message and removes the dialog.
     */
    OnConsumeKogamaFinishedListener mConsumeKogamaFinishedListener = new OnConsumeKogamaFinishedListener() {
        public void onConsumeKogamaFinished(Purchase purchase, IabKogamaResult result) {
            Log.i(TAG, "onConsumeKogamaFinished");
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            Log.d(TAG, "Result code " + result.getResponse());

            // The purchase is consumed through our own server instead of the Google consume.
            Log.d(TAG, "KogamaConsumption result " + result);
            Log.d(TAG, "End kogama consumption flow.");

            // If it is successful, update Header and notify the user of his purchase.
            // There are two possibilities :  SUB or INAPP  :)
            if (result.isSuccess()) {
                boolean isSub = false;
                // Only the first product id of the purchase is checked; getProducts().get(0)
                // throws if the purchase lists no products.
                for (int i = 0; i < LIST_OF_SUB_PRODUCTS.size(); i++) {
                    if (purchase.getProducts().get(0).equals(LIST_OF_SUB_PRODUCTS.get(i)))
                        isSub = true;
                }
                if (isSub) {
                    RemoveProgressDialog();
                    HandlePurchaseSuccess(purchase);
                } else {
                    RemoveProgressDialog();
                    HandlePurchaseSuccess(purchase);
                }
            } else {
                // The message toasted comes from the server result built in consumeKoGaMaExecute
                // or, on an exception there, the exception message.
                Log.e(TAG, "Failed to kogama consume. Result: " + result);
                alert(result.getMessage());
                RemoveProgressDialog();
            }
        }
    };

    /**
     * Batch handler run on the handler thread of consumeKogamaInternal after every purchase has a
     * result.
     */
    OnConsumeKogamaMultiFinishedListener mConsumeMultiKogamaFinishedListener = new OnConsumeKogamaMultiFinishedListener() {
        public void onConsumeKogamaMultiFinished(List<Purchase> purchases,
                                                 List<IabKogamaResult> results) {
            Log.d(TAG, "Kogama Consumption finished. Purchase: " + purchases +
                    ", result: " + results);

            // The lists are matched by index, so a size mismatch stops here before any Play
            // consumption, dialog removal or provisioning.
            if (purchases.size() != results.size()) {
                Log.e(TAG, "purchases size and results are not the same");
                return;
            }

            List<Purchase> finalConsumedPurchases = new ArrayList<>();
            // Example: purchases [A, B] with results [success, failure] consumes A on Play, toasts
            // the failure for B and then provisions with A.
            for (int i = 0; i < results.size(); ++i) {
                if (results.get(i).isSuccess()) {
                    finalConsumedPurchases.add(purchases.get(i));
                    //Now consume that available purchase on google.
                    consumePurchase(purchases.get(i));
                } else {
                    alert("Failed to kogama consume. Result: " + results.get(i).getMessage());
                    Log.e(TAG, "Failed to kogama consume. Result: " + results.get(i).getMessage());
                }
            }
            RemoveProgressDialog();
            if (finalConsumedPurchases.size() > 0) {
                // Only the first successful purchase drives the toast and the profile page load,
                // even when several succeeded.
                HandlePurchaseSuccess(finalConsumedPurchases.get(0));
            }
        }
    };

    /**
     * Requests one-time product details for this package's block; the response goes to
     * onProductDetailsResponse.
     */
    public void queryInAppProductDetails() {
        Log.wtf(TAG, "queryProductDetails In App");

        // The offset is unboxed twice; a package that is not a key throws NullPointerException
        // here. For "com.alreren.kogama" offset 7 gives subList(7, 14), ids gold_02 to gold_08 of
        // that package, end index exclusive.
        List<String> productIds = new ArrayList<>(LIST_OF_INAPP_PRODUCTS.subList(
                inappSkuOffset.get(kogamaWebViewActivity.getPackageName()),
                inappSkuOffset.get(kogamaWebViewActivity.getPackageName()) + INAPPS_PER_PACKAGE));

        List<QueryProductDetailsParams.Product> inAppProductList = new ArrayList<>();
        for (String productId : productIds) {
            inAppProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        Log.wtf(TAG, " INApp product list created built");
        QueryProductDetailsParams inAppQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(inAppProductList)
                        .build();
        Log.wtf(TAG, "queryProductDetailsParams INApp built");
        // Asynchronous; this instance receives the details, and that response then starts the
        // subscription query.
        billingClient.queryProductDetailsAsync(inAppQueryProductDetailsParams, this);
    }

    /**
     * Requests subscription details for this package's block; for "com.alreren.friends_kogama"
     * offset 6 gives subList(6, 9), its three subscription ids.
     */
    public void querySubProductDetails() {
        Log.wtf(TAG, "queryProductDetails Sub");

        List<String> productIds = new ArrayList<>(LIST_OF_SUB_PRODUCTS.subList(
                subSkuOffset.get(kogamaWebViewActivity.getPackageName()),
                subSkuOffset.get(kogamaWebViewActivity.getPackageName()) + SUBS_PER_PACKAGE));


        List<QueryProductDetailsParams.Product> subProductList = new ArrayList<>();
        for (String productId : productIds) {
            subProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        Log.wtf(TAG, " Sub product list created built");


        QueryProductDetailsParams subQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(subProductList)
                        .build();
        Log.wtf(TAG, "queryProductDetailsParams Sub built");

        // The same onProductDetailsResponse handles this reply; it tells the two queries apart
        // only by the product types in the returned list.
        billingClient.queryProductDetailsAsync(subQueryProductDetailsParams, this);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        Log.i(TAG, "onProductDetailsResponse");
        if (null == billingResult) {
            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Only OK stores details and continues the chain; error codes and USER_CANCELED are logged
        // and end it.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                if (productDetailsList == null) {
                    Log.e(TAG, "onProductDetailsResponse: Found null "
                            + "onProductDetailsResponse. Check to see if the Product you requested "
                            + "are correctly published in the Google Play Console.");
                } else {
                    // Starts as INAPP and is overwritten by each returned product, so the type of
                    // the last product decides which map receives the batch; with an empty list
                    // the default stays, the empty map goes to the in-app map and the subscription
                    // query runs.
                    String fetchType = BillingClient.ProductType.INAPP;
                    // A fresh map replaces the previous value for that type instead of merging
                    // into it.
                    Map<String, ProductDetails> newProductsWithProductDetails = new HashMap<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        fetchType = productDetails.getProductType();
                        Log.i(TAG, "newProduct added: " + productDetails.getProductId());
                        newProductsWithProductDetails.put(productDetails.getProductId(), productDetails);
                    }
                    if (fetchType.equals(BillingClient.ProductType.INAPP)) {
                        Log.i(TAG, "onProductDetailsResponse:Adding to the InApp list");
                        inAppProductsWithProductDetails.postValue(newProductsWithProductDetails);
                        // Chains the subscription query after the in-app one; a subscription reply
                        // takes the else branch and does not query again.
                        querySubProductDetails();
                    } else {
                        Log.i(TAG, "onProductDetailsResponse:Adding to the sub list." + fetchType);
                        subProductsWithProductDetails.postValue(newProductsWithProductDetails);
                    }
                    Log.i(TAG, "is list empty : " + productDetailsList.isEmpty()
                            + " and what type is the first element : "
                            + (productDetailsList.isEmpty() ? "none" : productDetailsList.get(0).getProductType()));
                    // Runs after every OK reply with a non-null list, so once after the in-app
                    // reply and once after the subscription reply; the second run's list is
                    // usually dropped by isUnchangedPurchaseList if nothing new appeared.
                    queryPurchases();
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                break;
        }
        // Written for every response code, including the ones already logged above.
        Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);

    }

    /**
     * The readiness check only logs; the query is issued either way and its result arrives in
     * onQueryPurchasesResponse.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases");

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), this);
    }

    /**
     * Receives the purchases owned by the user and processes them.
     *
     * @param billingResult result of the query
     * @param list          all purchases done by the user
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // The response code is not examined; any non-empty list is processed, and an empty list
        // ends here without touching the purchases LiveData.
        Log.wtf(TAG, "onQueryPurchasesResponse");
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        if (list.isEmpty()) {
            Log.wtf(TAG, "onPurchasesUpdated: Empty Billing list");
            return;
        } else
            processPurchases(list);
    }


    /**
     * Called by the billing library when purchases are updated.
     *
     * @param billingResult result of the purchase operation
     * @param list          the updated purchases, may be null
     */

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Receives the outcome of flows started by LaunchPurchaseFlow and
        // LaunchSubscriptionPurchaseFlow, plus purchase updates the library reports on its own.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            // Only OK leads to processing, which ends the dialog through the consumption listener;
            // every other code removes the dialog directly.
            case BillingClient.BillingResponseCode.OK:
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    // processPurchases(null) logs, posts null to purchases and stops before any
                    // server work.
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                RemoveProgressDialog();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                RemoveProgressDialog();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                RemoveProgressDialog();
                break;
            default:
                RemoveProgressDialog();
        }
    }

    /**
     * Filters repeats, publishes the list, starts the subscriber check if any product is a
     * subscription, then starts server consumption for the whole list.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() +
                    " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // A whole list is skipped once any of its order ids was seen before.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchases.postValue(purchasesList);
        if (purchasesList != null) {
            // Restored purchases (isAcknowledged == true) and new purchases are handled alike.

            // I want to grab the purchases restored/newly bought and :
            // 1 - IF it is an INAPP, i have to call ONLY consumePurchase
            // 1 - IF it is a SUB, i have to call sub purchase and then if it goes through ok then consumePurchase
            boolean isSub = false;
            // Ends as the account id of the last purchase in the list; it is the value set from
            // the payload profile id when the flow was launched.
            String id = "";
            if (purchasesList != null) {
                // isSub becomes true if any product of any purchase matches a subscription id, so
                // one subscription sends the whole mixed list to the subscriber check.
                for (int i = 0; i < purchasesList.size(); i++) {
                    id = purchasesList.get(i).getAccountIdentifiers().getObfuscatedAccountId();
                    List<String> purchasedProducts = purchasesList.get(i).getProducts();
                    for (int j = 0; j < purchasedProducts.size(); j++) {
                        for (int l = 0; l < LIST_OF_SUB_PRODUCTS.size(); l++) {
                            if (LIST_OF_SUB_PRODUCTS.get(l).equals(purchasedProducts.get(j))) {
                                isSub = true;
                            }
                        }
                    }
                }
            }
            if (isSub) {
                Log.wtf(TAG, "processPurchases: A Sub");
                //Send For Verification the update state.
                UserStateFetch.DoAsyncUpdateRequiredCheck(Integer.parseInt(id), purchasesList, kogamaWebViewActivity.getApplicationContext(), this);
            } else {
                Log.wtf(TAG, "processPurchases: NOt a Sub");

            }
            //Now consume that available purchase on our server.
            consumeKogamaInternal(purchasesList, getKogamaRegionPurchaseRequestUrl(),
                    null, mConsumeMultiKogamaFinishedListener);
        }

    }

    /**
     * Callback from UserStateFetch once the subscriber check confirms an active state; it switches
     * the activity's ads and shows the user name from the returned state.
     */
    @Override
    public void HandleSubscriber(UserState userState, List<Purchase> purchases) {
        //Complete the transaction, handle the server check result.
        kogamaWebViewActivity.UpdateAdsForSubscriber();
        // Toasts are skipped while the activity is finishing.
        if (!kogamaWebViewActivity.isFinishing())
            Toast.makeText(kogamaWebViewActivity.getApplicationContext(), "Subscription is active for: " + userState.getUserName(), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true if a purchase of the list is already in progress, otherwise records the order ids.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        // Null counts as changed so processPurchases still posts it.
        if (purchasesList == null) {
            return false;
        }
        // Stops at the first order id already present; ids before it in the list have just been
        // recorded, ids after it are neither checked nor recorded. Example: with {X} stored, [Y,
        // X] records Y and returns true, so a later [Y] also returns true.
        for (int i = 0; i < purchasesList.size(); i++) {
            String purchaseOrderId = purchasesList.get(i).getOrderId();
            int purchaseCheck = purchasesList.get(i).getPurchaseState();
            String purchaseToken = purchasesList.get(i).getPurchaseToken();

            // The purchase state is only logged; pending purchases pass the check like purchased
            // ones.
            switch (purchaseCheck) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    Log.d(TAG, "isUnchangedPurchaseList: UNSPECIFIED_STATE " + purchaseToken);
                    break;

                case Purchase.PurchaseState.PENDING:
                    Log.d(TAG, "isUnchangedPurchaseList: Pending " + purchaseToken);
                    break;

                case Purchase.PurchaseState.PURCHASED:
                    Log.d(TAG, "isUnchangedPurchaseList: Purchased " + purchaseToken);
                    break;
            }

            // Logs each stored id for the order being checked; it does not affect the result.
            for (int j = 0; j < purchaseIDs.size(); ++j) {
                Log.d(TAG, "isUnchangedPurchaseList called with " + purchaseOrderId +
                        "contains : " + purchaseIDs.get(j));
            }

            if (!purchaseIDs.contains(purchaseOrderId)) {
                Log.d(TAG, "isUnchangedPurchaseList: " + purchaseOrderId +
                        " ok to progress : " + purchaseIDs);
                purchaseIDs.add(purchaseOrderId);
            } else {
                Log.d(TAG, "isUnchangedPurchaseList: " + purchaseOrderId +
                        " already in progress : " + purchaseIDs);
                return true;
            }
        }
        return false;
    }

    /**
     * The server endpoint depends only on the running package name.
     */
    private String getKogamaRegionPurchaseRequestUrl() {
        return KogamaPluginData.getRegionPurchaseUrl(kogamaWebViewActivity.getPackageName());
    }

    /**
     * Runs the server consumption on a new thread and posts the listeners back through a Handler
     * bound to the calling thread's Looper; a thread without a Looper makes new Handler() throw.
     */
    private void consumeKogamaInternal(final List<Purchase> purchases,
                                       final String purchaseRequestUrl,
                                       final OnConsumeKogamaFinishedListener singleListener,
                                       final OnConsumeKogamaMultiFinishedListener multiListener) {
        Log.d(TAG, "Consume kogama internal with " + purchases.size() + " purchases");
        final Handler handler = new Handler();
        // Marked before the thread starts, so a second call while one is running throws in the
        // caller instead of starting a parallel batch.
        flagStartAsync("consumeKogama");
        (new Thread(new Runnable() {
            public void run() {
                final List<IabKogamaResult> results = new ArrayList<IabKogamaResult>();
                Log.d(TAG, "Consume kogama internal 5 with " + purchases.size() + " purchases");
                // Exactly one result is added per purchase, in order, so results.get(i) always
                // matches purchases.get(i) for the batch listener.
                for (Purchase purchase : purchases) {
                    try {
                        Log.d(TAG, "Consume kogama internal 10 " + purchase.getPurchaseToken());

                        // Verify signature , Then attempt to consume it on our server side.
                        if (Security.verifyPurchase(KogamaPluginData.getPublicKey(
                                kogamaWebViewActivity.getPackageName()
                                ), purchase.getOriginalJson(),
                                purchase.getSignature())) {
                            //Consume using our API
                            results.add(consumeKoGaMaExecute(purchase, purchaseRequestUrl));
                            Log.d(TAG, "Consume kogama internal 20");
                        } else {
                            Log.d(TAG, "Purchase signature verification FAILED for " +
                                    "order " + purchase.getOrderId());
                            throw new Exception("Purchase signature verification failed");
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "Consume kogama internal 25" + ex.getMessage());
                        // Any failure, signature or otherwise, becomes a result with code -1 and
                        // the exception message, so one bad purchase does not stop the rest of the
                        // batch.
                        results.add(new IabKogamaResult(-1,
                                ex.getMessage()));
                    }
                }
                Log.d(TAG, "Consume kogama internal 30");

                // Cleared on the worker thread before the callbacks are posted, so a listener may
                // start another consumption.
                flagEndAsync();
                // Nothing is posted once the manager is disposed.
                if (!mDisposed && singleListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // The single listener only ever sees the first purchase and its
                            // result.
                            singleListener.onConsumeKogamaFinished(purchases.get(0),
                                    results.get(0));
                        }
                    });
                }
                if (!mDisposed && multiListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeKogamaMultiFinished(purchases,
                                    results);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Enforces one asynchronous operation at a time; the name is kept for the error message and
     * debug logging.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation(" + mAsyncOperation +
                    ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Resets both fields so flagStartAsync accepts the next operation.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /**
     * Builds a form POST for one purchase and returns the HTTP status and message, or -1 and the
     * exception message on any failure.
     */
    private IabKogamaResult consumeKoGaMaExecute(Purchase purchase, String purchaseRequestUrl) {
        Log.d(TAG, "Consume kogama execute : " + purchase.getOrderId());
        String names = "";
        String currency = "";


        try {
            String micros = "";
            // For each product id, subscription ids take price and currency from the first pricing
            // phase of the first offer, other ids found in the one-time list take them from the
            // one-time offer; ids in neither list add nothing.
            for (int i = 0; i < purchase.getProducts().size(); ++i) {
                Log.d(TAG, "Consume kogama execute; " + i);
                boolean isItSub = false;
                for (int j = 0; j < LIST_OF_SUB_PRODUCTS.size(); ++j) {
                    if (purchase.getProducts().get(i).equals(LIST_OF_SUB_PRODUCTS.get(j))) {//Have our sku list
                        // The separator is chosen from names only, so names, currency and micros
                        // stay aligned: two products give "a-b", "EUR-EUR" and "990000-1990000".
                        String separator = names.equals("") ? "" : "-";
                        names = names + separator + purchase.getProducts().get(i);
                        // Throws NullPointerException if the subscription map has not been posted
                        // yet or lacks this id; the catch below turns that into a -1 result.
                        ProductDetails.PricingPhase pricingPhase = subProductsWithProductDetails.getValue().get(purchase.getProducts().get(i)).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                        currency = currency + separator + pricingPhase.getPriceCurrencyCode();
                        micros = micros + separator + pricingPhase.getPriceAmountMicros();
                        isItSub = true;
                    }
                }
                if (!isItSub) {
                    for (int j = 0; j < LIST_OF_INAPP_PRODUCTS.size(); ++j) {
                        if (purchase.getProducts().get(i).equals(LIST_OF_INAPP_PRODUCTS.get(
                                j
                        ))) {//Have our sku list
                            String separator = names.equals("") ? "" : "-";
                            names = names + separator + purchase.getProducts()
                                    .get(i);//names, is used when not sub
                            // Same for the one-time map: a missing map or id ends in the catch
                            // with result -1.
                            currency = currency + separator +
                                    inAppProductsWithProductDetails.getValue()
                                    .get(purchase.getProducts().get(i))
                                    .getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            micros = micros + separator + inAppProductsWithProductDetails.getValue()
                                    .get(purchase.getProducts().get(i))
                                    .getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                        }
                    }
                }
            }

            //This is gonna be our API call
            final String profileID = "profileID=" + purchase.getAccountIdentifiers().getObfuscatedAccountId();
            final String SKU = "SKU=" + names;//sub_product02_monthly
            final String orderID = "orderID=" + purchase.getOrderId();
            final String token = "token=" + purchase.getPurchaseToken();
            final String currencyStr = "currency=" + currency;
            final String microsStr = "micros=" + micros;

            // Example for one product priced at 0.99 EUR:
            // SKU=com.alreren.kogama.gold_02&…&currency=EUR&micros=990000. Micros are
            // millionths of the currency unit.
            String poststr = profileID + "&" + SKU + "&" + orderID + "&" + token + "&" + currencyStr + "&" + microsStr;
            // getBytes() uses the platform default charset, which is UTF-8 on Android, matching
            // the declared charset; Content-Length is the byte count, not the character count.
            byte[] postData = poststr.getBytes();
            int postDataLength = postData.length;

            URL url = new URL(purchaseRequestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // A redirect is not followed; its 3xx status becomes the returned result code.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);

            // Reading the status code completes the request; the code and reason phrase are passed
            // to IabKogamaResult as they are.
            int respCode = conn.getResponseCode();

            String responseMessage = conn.getResponseMessage();
            return new IabKogamaResult(respCode, responseMessage);

        } catch (Exception ex) {
            // Covers URL errors, connection failures and the lookup failures above alike.
            return new IabKogamaResult(-1, ex.getMessage());
        }
    }

    /**
     * Starts a subscription purchase for a product id from the subscription map; the outcome
     * arrives later in onPurchasesUpdated.
     */
    public int LaunchSubscriptionPurchaseFlow(Activity activity, String productSkuId, String payload) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
//from productDetailsList passed into onProductDetailsResponse()
        AddProgressDialog();
        // Null if details were not loaded or the id is not in this package's block; the next call
        // then throws NullPointerException.
        ProductDetails chosenProduct = subProductsWithProductDetails.getValue().get(productSkuId);
        ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(chosenProduct)
                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                        // for a list of offers that are available to the user
                        .setOfferToken(chosenProduct.getSubscriptionOfferDetails()
                                .get(0).getOfferToken())
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(Utils.getProfileIdFromPayLoad(payload).toString())
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int billingResponse = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResponse + " " +
                billingResult.getDebugMessage());

        // Only reports whether the flow could be shown; OK does not mean the purchase completed.
        return billingResponse;
    }

    /**
     * One-time counterpart of LaunchSubscriptionPurchaseFlow; no offer token is needed for these
     * products.
     */
    public int LaunchPurchaseFlow(Activity activity, String productSkuId, String payload) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }


        AddProgressDialog();
//from productDetailsList passed into onProductDetailsResponse()
        ProductDetails chosenProduct = inAppProductsWithProductDetails.getValue().get(productSkuId);
        ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(chosenProduct)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(Utils.getProfileIdFromPayLoad(payload).toString())
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int billingResponse = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResponse + " for sku "
                + productSkuId + " " + billingResult.getDebugMessage());
        return billingResponse;
    }

    /**
     * Ends the billing connection and removes any dialog; client calls after this find it not
     * ready.
     */
    public void destroy() {
        if (null != billingClient) {
            billingClient.endConnection();
        }
        RemoveProgressDialog();
    }

    /**
     * Consumes the purchase on Google Play.
     *
     * @param itemInfo Items to be consumed from User
     */
    void consumePurchase(Purchase itemInfo) {
        Log.wtf(TAG, "consumePurchase");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(itemInfo.getPurchaseToken())
                        .build();
        // The outcome arrives in onConsumeResponse.
        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * Consumed response
     *
     * @param billingResult result of the consumption
     * @param purchaseToken the purchase token
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        // The response is only logged; a failed Play consumption is not retried here.
        Log.wtf(TAG, "onConsumeResponse : " + billingResult.getResponseCode());

    }

    /**
     * Confirms the purchase to the user and opens the buyer's profile page in the web view, built
     * from the regional base URL and the account id stored on the purchase.
     */
    private void HandlePurchaseSuccess(Purchase purchase) {
        Log.d(TAG, "Consumption successful. Provisioning.");
        if (!kogamaWebViewActivity.isFinishing())
            Toast.makeText(kogamaWebViewActivity, "Purchase successful!", Toast.LENGTH_SHORT).show();

        String id = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        String getProfileEndpoint = KogamaPluginData.getRegionUrl(
                kogamaWebViewActivity.getPackageName()
        ) + "profile/" + id;
        kogamaWebViewActivity.loadUrl(getProfileEndpoint);
    }

    private void AddProgressDialog() {
        // Removing first keeps at most one dialog referenced at a time.
        RemoveProgressDialog();
        kogamaProgressDialog = new KogamaProgressDialog(kogamaWebViewActivity);
    }

    /**
     * Safe to call repeatedly; the field is cleared so later calls do nothing.
     */
    private void RemoveProgressDialog() {
        if (null != kogamaProgressDialog) {
            kogamaProgressDialog.Remove();
            kogamaProgressDialog = null;
        }
    }

    private void alert(String message) {
        // Toasts are skipped while the activity is finishing; the message is prefixed with TAG.
        if (kogamaWebViewActivity.isFinishing()) return;
        Log.d(TAG, "Showing toast dialog: " + message);
        Toast.makeText(kogamaWebViewActivity, TAG + " " + message, Toast.LENGTH_LONG).show();
    }
}
