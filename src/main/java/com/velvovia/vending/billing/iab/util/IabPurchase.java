package com.velvovia.vending.billing.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {
    private String itemType;
    private String signature;
    private JSONObject json;

    public IabPurchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = new JSONObject(json);
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDataSignature() {
        return signature;
    }
}
