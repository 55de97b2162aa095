package com.alreren.kogamaplugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-app settings, keyed by the running package name like the offset maps in
 * InAppBillingManager.
 */
public class KogamaPluginData {
    /**
     * Where set, this system property stands for every app's region address (runs and tests point
     * it at this machine).
     */
    public static final String REGION_URL_PROPERTY = "kogamaplugin.regionUrl";

    // Placeholder addresses: each app's real region site is supplied by the owner.
    private static final Map<String, String> regionUrl = new HashMap<String, String>() {
        {
            put("com.alreren.devkogama", "https://dev.example.com/");
            put("com.alreren.testkogama", "https://test.example.com/");
            put("com.alreren.friends_kogama", "https://friends.example.com/");
            put("com.alreren.brkogama", "https://br.example.com/");
            put("com.alreren.kogama", "https://www.example.com/");
        }
    };

    // Each app's base64 public key from the Play Console. The owner supplies them; none is held
    // here, so every purchase fails verification.
    private static final Map<String, String> publicKey = new HashMap<String, String>() {
        {
            put("com.alreren.devkogama", "");
            put("com.alreren.testkogama", "");
            put("com.alreren.friends_kogama", "");
            put("com.alreren.brkogama", "");
            put("com.alreren.kogama", "");
        }
    };

    public static String getRegionUrl(String packageName) {
        return System.getProperty(REGION_URL_PROPERTY, regionUrl.get(packageName));
    }

    public static String getRegionPurchaseUrl(String packageName) {
        return getRegionUrl(packageName) + "purchase";
    }

    public static String getPublicKey(String packageName) {
        return publicKey.get(packageName);
    }
}
