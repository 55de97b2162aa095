/*
 * Asks the region server for one profile's state on a new thread. It GETs
 * "<region>profile/<id>/state", expects JSON with "userName" and "subscriptionActive", and posts
 * flow.HandleSubscriber to the main looper, with the purchases it was given, only for an active
 * subscriber. A non-200 status, bad JSON, an I/O error or an inactive subscription are only
 * logged, and flow is not called.
 */
package com.alreren.kogamaplugin.paymentutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alreren.kogamaplugin.KogamaPluginData;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Asks the game's server for a profile's state after a subscription purchase.
 */
public class UserStateFetch {
    private static final String TAG = "Kogama.UserStateFetch";

    /**
     * Runs on the main thread, so an implementation may touch views, such as hiding the ad banner.
     */
    public interface IContinuePurchaseFlow {
        void HandleSubscriber(UserState userState, List<Purchase> purchases);
    }

    /**
     * Off the main thread, reads the profile's state from the region server; an active subscriber
     * is handed to flow on the main thread. Anything else is logged only.
     */
    public static void DoAsyncUpdateRequiredCheck(final int profileId, final List<Purchase> purchases,
                                                  Context context, final IContinuePurchaseFlow flow) {
        final String stateUrl = KogamaPluginData.getRegionUrl(context.getPackageName())
                + "profile/" + profileId + "/state";
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(stateUrl).openConnection();
                    int respCode = conn.getResponseCode();
                    // Any other status, including other 2xx codes, ends the check here.
                    if (respCode != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "State request for " + profileId + " failed: " + respCode);
                        return;
                    }
                    String body;
                    try (InputStream in = conn.getInputStream()) {
                        body = new String(in.readAllBytes(), "UTF-8");
                    }
                    JSONObject json = new JSONObject(body);
                    // A missing key or a value of the wrong type throws JSONException, which the
                    // catch below logs.
                    final UserState state = new UserState(json.getString("userName"),
                            json.getBoolean("subscriptionActive"));
                    if (!state.subscriptionActive) {
                        Log.d(TAG, "Profile " + profileId + " has no active subscription");
                        return;
                    }
                    // Handing the callback to the main looper keeps view work off this worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            flow.HandleSubscriber(state, purchases);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "State request for " + profileId + " failed: " + e);
                }
            }
        }).start();
    }
}
