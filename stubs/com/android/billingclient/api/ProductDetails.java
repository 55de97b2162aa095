// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from JSON text such as {"productId": "...", "type": "inapp", "price": {"currency": "EUR",
 * "micros": 990000}} or, for a subscription, {"productId": "...", "type": "subs", "offers":
 * [{"offerToken": "...", "phases": [{"currency": "EUR", "micros": 4990000}]}]}.
 */
public class ProductDetails {
    private final JSONObject json;

    public ProductDetails(String jsonText) {
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject price = json.optJSONObject("price");
        return price == null ? null : new OneTimePurchaseOfferDetails(price);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("offers");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    public static class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public String getPriceCurrencyCode() {
            return json.optString("currency");
        }

        public long getPriceAmountMicros() {
            return json.optLong("micros");
        }
    }

    /**
     * Subclasses PricingPhase here so it shares the currency and micros getters; in the Play
     * billing library OneTimePurchaseOfferDetails is a separate class, not a PricingPhase.
     */
    public static class OneTimePurchaseOfferDetails extends PricingPhase {
        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    public static class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.optJSONArray("phases"));
        }
    }

    public static class PricingPhases {
        private final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }
}
