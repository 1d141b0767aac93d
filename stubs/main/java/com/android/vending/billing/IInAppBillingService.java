// Stand-in for the Play store's in-app billing service: answers unpaid unless a test sets a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IInAppBillingService {
    // sku, type, price in micros (USD)
    private static final String[][] CATALOGUE = {{"vpn_day_30", "inapp", "4990000"}, {"vpn_day_180", "inapp", "19990000"}, {"vpn_sub_month", "subs", "3990000"}};
    private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> paying = new HashMap<String, String>();

    /**
     * For tests only: the buyer pays for sku in the next purchase flow, or already owns it. A null
     * payload keeps the one the app sends.
     */
    public static synchronized void setPurchaseForTest(String sku, String payload, boolean alreadyOwned) {
        if (alreadyOwned) {
            owned.put(sku, purchase(sku, payload));
        } else {
            paying.put(sku, payload);
        }
    }

    /** For tests only: forgets what earlier tests set. */
    public static synchronized void resetForTest() {
        owned.clear();
        paying.clear();
    }

    /**
     * The store takes a Bundle of SKUs and answers a Bundle; here one sku gives one JSON string,
     * and an unknown sku gives null.
     */
    public static String getSkuDetails(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) {
                long micros = Long.parseLong(item[2]);
                try {
                    return new JSONObject().put("productId", sku).put("type", item[1])
                            .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1e6))
                            .put("price_amount_micros", micros).put("price_currency_code", "USD").toString();
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Response 0 with INAPP_PURCHASE_DATA, 1 when the buyer does not pay, 7 when already owned. */
    public static synchronized Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        // The store returns a BUY_INTENT PendingIntent and delivers the purchase later in the
        // activity result; here it is bought at once and its data are in this Bundle.
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
        } else if (!paying.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 1);
        } else {
            String payload = paying.remove(sku);
            JSONObject purchase = purchase(sku, payload == null ? developerPayload : payload);
            owned.put(sku, purchase);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putString("INAPP_PURCHASE_DATA", deliver(purchase, packageName));
        }
        return bundle;
    }

    /**
     * The store answers a Bundle with item, data and signature lists; here only unsigned purchase
     * JSON.
     */
    public static synchronized ArrayList<String> getPurchases(String packageName, String type) {
        ArrayList<String> list = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(purchase.optString("type"))) {
                list.add(deliver(purchase, packageName));
            }
        }
        return list;
    }

    /** Response 0, or 8 when no owned item has this token. */
    public static synchronized int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static String deliver(JSONObject purchase, String packageName) {
        try {
            return purchase.put("packageName", packageName).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject purchase(String sku, String payload) {
        JSONObject purchase = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            purchase.put("orderId", "GPA." + now).put("productId", sku).put("purchaseTime", now)
                    .put("purchaseState", 0).put("developerPayload", payload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("type", new JSONObject(getSkuDetails(sku)).getString("type"));
        } catch (JSONException e) {
        }
        return purchase;
    }
}
