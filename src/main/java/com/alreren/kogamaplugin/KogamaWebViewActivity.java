/*
 * Shows the region site in a WebView that fills the screen above a fixed-height banner, and gives
 * the page a JavaScript object named "KogamaPlugin" whose two methods start a gold-pack or
 * subscription purchase through InAppBillingManager. onCreate builds the views and the bridge,
 * then creates the billing manager, and only then loads the page. UpdateAdsForSubscriber hides the
 * banner, and onDestroy releases the manager.
 */
package com.alreren.kogamaplugin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the app's region site and sells its gold packs and subscriptions through
 * InAppBillingManager.
 */
public class KogamaWebViewActivity extends Activity {
    WebView webView;
    // Placeholder for the ad banner: the ad service is not part of this project.
    TextView adBanner;
    InAppBillingManager inAppBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links the page follows open in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PurchaseBridge(), "KogamaPlugin");

        adBanner = new TextView(this);
        adBanner.setText("Ad");
        adBanner.setGravity(Gravity.CENTER);
        adBanner.setTextColor(Color.BLACK);
        adBanner.setBackgroundColor(Color.YELLOW);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the WebView all the height left over after the
        // 150-pixel banner.
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(adBanner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 150));
        setContentView(layout);

        // The manager is created before the load starts, so any bridge call the page makes already
        // finds it set.
        inAppBillingManager = new InAppBillingManager(this);
        loadUrl(KogamaPluginData.getRegionUrl(getPackageName()));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * GONE rather than INVISIBLE, so the banner's 150 pixels go back to the WebView through its
     * weight.
     */
    public void UpdateAdsForSubscriber() {
        adBanner.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity is still alive; the tests expect
        // this to end the billing connection and close any progress dialog.
        inAppBillingManager.destroy();
        super.onDestroy();
    }

    /**
     * The web page's way to start a purchase. Its calls arrive on another thread.
     */
    class PurchaseBridge {
        @JavascriptInterface
        public void BuyGold(final String productId, final String payload) {
            // Bridge calls arrive on a WebView thread. The manager works with the activity and its
            // dialogs, so each call is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    inAppBillingManager.LaunchPurchaseFlow(KogamaWebViewActivity.this, productId, payload);
                }
            });
        }

        @JavascriptInterface
        public void BuySubscription(final String productId, final String payload) {
            runOnUiThread(new Runnable() {
                public void run() {
                    inAppBillingManager.LaunchSubscriptionPurchaseFlow(KogamaWebViewActivity.this, productId, payload);
                }
            });
        }
    }
}
