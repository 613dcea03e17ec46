// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails (older product data,
// read from JSON with the getters' names as keys, e.g. "sku", "priceAmountMicros"). Nothing here makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    /**
     * Reads the "sku" key, while Play Billing's SkuDetails takes the id from "productId", so the
     * library's JSON gives an empty sku here.
     */
    public String getSku() { return json.optString("sku"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
    public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }
    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }
    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }
    public String getIntroductoryPrice() { return json.optString("introductoryPrice"); }
    public long getIntroductoryPriceAmountMicros() { return json.optLong("introductoryPriceAmountMicros"); }
    public String getIntroductoryPricePeriod() { return json.optString("introductoryPricePeriod"); }
    public int getIntroductoryPriceCycles() { return json.optInt("introductoryPriceCycles"); }
}
