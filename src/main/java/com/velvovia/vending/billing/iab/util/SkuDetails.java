package com.velvovia.vending.billing.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
