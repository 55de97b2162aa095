// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from JSON text such as {"orderId": "...", "purchaseToken": "...", "products": ["..."],
 * "accountId": "...", "state": 1}.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        JSONArray products = json.optJSONArray("products");
        List<String> list = new ArrayList<>();
        for (int i = 0; products != null && i < products.length(); i++) {
            list.add(products.optString(i));
        }
        return list;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("accountId"));
    }

    public int getPurchaseState() {
        // Returns the raw "state" number, or 0 when it is absent; the Play billing library instead
        // maps its purchaseState field onto PURCHASED or PENDING.
        return json.optInt("state");
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }
}
