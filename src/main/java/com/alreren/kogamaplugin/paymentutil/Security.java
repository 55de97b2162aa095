/*
 * Verifies a purchase signature. It rejects an empty key, data or signature up front, builds an
 * RSA key from the base64 X.509 key and checks the base64 signature over the data with
 * SHA1withRSA. Every failure is logged and gives false; nothing is thrown.
 */
package com.alreren.kogamaplugin.paymentutil;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key.
 */
public class Security {
    private static final String TAG = "Kogama.Security";

    /**
     * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
     * base64 X.509 RSA public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Every key in KogamaPluginData is empty, so each purchase stops here and returns false.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform charset (UTF-8 on Android), so signers must hash the same
            // bytes.
            verifier.update(signedData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(TAG, "Signature verification failed.");
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
        }
        return false;
    }
}
