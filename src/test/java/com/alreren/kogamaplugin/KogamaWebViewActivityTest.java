/*
 * Robolectric tests that run the real activity against a local game server and the static
 * PlayStore. setUp points the region property at the server and fills the catalogue for three
 * apps, each with gold_02 to gold_08 and three subscription periods. Each test then drives the
 * page bridge, the main looper and sometimes private members reached by reflection. Main-looper
 * posts run only when a test idles the looper, and waitFor and settle also allow for background
 * threads.
 */
package com.alreren.kogamaplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.alreren.kogamaplugin.paymentutil.IabKogamaResult;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** One test a job of shared/JOBS.md; the first one is the program's start. */
@RunWith(RobolectricTestRunner.class)
public class KogamaWebViewActivityTest {
    /**
     * Product ids are the package name, a dot and the product name, for example APP + "gold_02".
     */
    private static final String APP = "com.alreren.kogama.";
    private static final String PAYLOAD = "{\"profileID\": 42}";
    /**
     * The toast that follows a purchase failing its signature check. Every purchase here fails it,
     * because the keys and signatures are empty.
     */
    private static final String FAILED_CHECK =
            "Kogama.IABManager Failed to kogama consume. Result: Purchase signature verification failed";
    private gameserver.GameServer server;
    private String regionUrl;
    private ActivityController<KogamaWebViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new gameserver.GameServer();
        regionUrl = server.getUrl();
        // Set before any activity starts, so page loads and state requests reach the local server.
        // System properties are JVM-wide, so tearDown clears it.
        System.setProperty(KogamaPluginData.REGION_URL_PROPERTY, regionUrl);
        // PlayStore's lists are static, so each test starts from an empty catalogue and no owned
        // purchases.
        PlayStore.reset();
        for (String app : new String[]{"com.alreren.brkogama.", APP, "com.alreren.friends_kogama."}) {
            for (int gold = 2; gold <= 8; gold++) {
                // Price in micros is gold times 1,000,000, so gold_03 costs 3,000,000 micros (3
                // EUR). Every subscription costs 4,990,000.
                PlayStore.addProduct(new ProductDetails("{productId: '" + app + "gold_0" + gold
                        + "', type: inapp, price: {currency: EUR, micros: " + gold * 1000000 + "}}"));
            }
            for (String period : new String[]{"monthly", "quarterly", "annual"}) {
                PlayStore.addProduct(new ProductDetails("{productId: '" + app + "subscription_tier01_"
                        + period + "', type: subs, offers: [{offerToken: offer-" + period
                        + ", phases: [{currency: EUR, micros: 4990000}]}]}"));
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(KogamaPluginData.REGION_URL_PROPERTY);
    }

    private KogamaWebViewActivity start() {
        controller = Robolectric.buildActivity(KogamaWebViewActivity.class).setup();
        // Runs the posted billing connection and product queries before the test looks at the
        // manager.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static KogamaWebViewActivity.PurchaseBridge bridge(KogamaWebViewActivity activity) {
        return (KogamaWebViewActivity.PurchaseBridge) shadowOf(activity.webView)
                .getJavascriptInterface("KogamaPlugin");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so work
        // posted from other threads runs. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets work that should not happen have its chance to. */
    private static void settle() throws InterruptedException {
        // Waits a fixed 200 ms and idles once, used before asserting that nothing more happened.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
    }

    private static Purchase purchase(String orderId, String products) throws Exception {
        // Built with an empty signature, so the signature check rejects it.
        return new Purchase("{orderId: " + orderId + ", purchaseToken: tok-" + orderId
                + ", products: [" + products + "], accountId: '42', state: 1}", "");
    }

    @Test
    public void startOpensRegionSiteAndLoadsOnlyThisAppsProducts() {
        KogamaWebViewActivity activity = start();

        assertEquals(regionUrl, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(Set.of(APP + "gold_02", APP + "gold_03", APP + "gold_04", APP + "gold_05",
                        APP + "gold_06", APP + "gold_07", APP + "gold_08"),
                activity.inAppBillingManager.inAppProductsWithProductDetails.getValue().keySet());
        assertEquals(Set.of(APP + "subscription_tier01_monthly", APP + "subscription_tier01_quarterly",
                        APP + "subscription_tier01_annual"),
                activity.inAppBillingManager.subProductsWithProductDetails.getValue().keySet());
    }

    @Test
    public void goldPackFlowEndingUnpaidOrAlreadyOwnedClosesTheDialog() throws Exception {
        KogamaWebViewActivity activity = start();

        // Nothing is paid, so the flow ends as canceled. The dialog shows at once and closes when
        // the looper runs the answer.
        bridge(activity).BuyGold(APP + "gold_02", PAYLOAD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // gold_03 is already owned, so the flow ends as already owned. The single owned purchase
        // is left unconsumed.
        PlayStore.addOwnedPurchase(purchase("GPA.1", "'" + APP + "gold_03'"));
        bridge(activity).BuyGold(APP + "gold_03", PAYLOAD);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, PlayStore.getOwnedPurchases().size());
    }

    @Test
    public void paidSubscriptionIsHandledOnceAndFailsTheSignatureCheck() throws Exception {
        KogamaWebViewActivity activity = start();
        // Makes the next flow produce a purchase whose account id comes from the payload's
        // profileID, 42.
        PlayStore.payNextFlow();

        bridge(activity).BuySubscription(APP + "subscription_tier01_monthly", PAYLOAD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idle();
        Purchase bought = PlayStore.getOwnedPurchases().get(0);
        assertEquals(List.of(APP + "subscription_tier01_monthly"), bought.getProducts());
        assertEquals("42", bought.getAccountIdentifiers().getObfuscatedAccountId());

        // The purchase reaches the failed check once. A second queryPurchases plus settle proves
        // the same purchase is not handled again, and the empty form list proves nothing was
        // posted.
        waitFor(() -> FAILED_CHECK.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        activity.inAppBillingManager.queryPurchases();
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(server.forms.isEmpty());
    }

    @Test
    public void behindTheCheckThePurchaseIsPostedConsumedAndTheProfileOpened() throws Exception {
        KogamaWebViewActivity activity = start();
        InAppBillingManager manager = activity.inAppBillingManager;
        Purchase purchase = purchase("GPA.7", "'" + APP + "gold_03', '" + APP + "subscription_tier01_annual'");
        // The post to the server is private. It is called by reflection to test what lies behind
        // the signature check.
        Method execute = InAppBillingManager.class.getDeclaredMethod("consumeKoGaMaExecute",
                Purchase.class, String.class);
        execute.setAccessible(true);

        IabKogamaResult result = (IabKogamaResult) execute.invoke(manager, purchase, regionUrl + "purchase");
        assertEquals(200, result.getResponse());
        // Several products are joined with "-", and so are their currencies and their micros, in
        // order: gold_03 is 3000000 and annual is 4990000.
        assertEquals(List.of("profileID=42&SKU=" + APP + "gold_03-" + APP + "subscription_tier01_annual"
                + "&orderID=GPA.7&token=tok-GPA.7&currency=EUR-EUR&micros=3000000-4990000"), server.forms);
        server.stop();
        result = (IabKogamaResult) execute.invoke(manager, purchase, regionUrl + "purchase");
        // With the server stopped, no answer comes, which gives -1.
        assertEquals(-1, result.getResponse());

        PlayStore.addOwnedPurchase(purchase);
        // Calling the listener directly with a 200 result stands in for a passed check: the
        // purchase is consumed from PlayStore, a success toast shows and the profile page opens.
        manager.mConsumeMultiKogamaFinishedListener.onConsumeKogamaMultiFinished(List.of(purchase),
                List.of(new IabKogamaResult(200, "OK")));
        shadowOf(getMainLooper()).idle();
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
        assertEquals("Purchase successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(regionUrl + "profile/42", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void subscriberLosesTheAdBannerAndNonSubscriberKeepsIt() throws Exception {
        // Profile 43 is not a subscriber and 42 is one, so only the second purchase should hide
        // the banner.
        server.registerProfile(43, "Bob", false);
        server.registerProfile(42, "Alice", true);
        KogamaWebViewActivity activity = start();

        PlayStore.payNextFlow();
        bridge(activity).BuySubscription(APP + "subscription_tier01_monthly", "{\"profileID\": 43}");
        // The state request is made even though the signature check fails; the single toast is
        // that check's.
        waitFor(() -> server.stateRequests.get() == 1 && ShadowToast.shownToastCount() == 1);
        settle();
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());

        PlayStore.payNextFlow();
        bridge(activity).BuySubscription(APP + "subscription_tier01_annual", PAYLOAD);
        waitFor(() -> activity.adBanner.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("Subscription is active for: Alice"));
    }

    @Test
    public void purchaseOwnedAtStartIsHandledOnce() throws Exception {
        // Owned before start, so the purchase query at startup finds it.
        PlayStore.addOwnedPurchase(purchase("GPA.3", "'" + APP + "gold_04'"));
        KogamaWebViewActivity activity = start();

        waitFor(() -> ShadowToast.shownToastCount() == 1);
        activity.inAppBillingManager.queryPurchases();
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(FAILED_CHECK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingEndsTheBillingConnectionAndClosesTheDialog() throws Exception {
        KogamaWebViewActivity activity = start();
        bridge(activity).BuyGold(APP + "gold_02", PAYLOAD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Field billingClient = InAppBillingManager.class.getDeclaredField("billingClient");
        billingClient.setAccessible(true);

        // Destroying must close the open dialog and end the billing connection, read here from the
        // private field.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertFalse(((BillingClient) billingClient.get(activity.inAppBillingManager)).isReady());
    }
}
