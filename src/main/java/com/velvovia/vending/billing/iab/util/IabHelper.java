package com.velvovia.vending.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/**
 * In-app billing through the store's billing service. Results reach the listeners on the main
 * thread.
 */
public class IabHelper {
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private int requestCode;
    private String itemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onBillingSetup(new IabResult(0, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        this.requestCode = requestCode;
        purchaseListener = listener;
        try {
            itemType = new org.json.JSONObject(IInAppBillingService.getSkuDetails(sku)).getString("type");
        } catch (Exception e) {
            itemType = "inapp";
        }
        final Intent data = new Intent().putExtras(IInAppBillingService.getBuyIntent(context.getPackageName(), sku, payload));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The store's user-cancelled answer comes back as a cancelled purchase screen.
                handleActivityResult(requestCode, data.getIntExtra("RESPONSE_CODE", 6) == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 6);
        IabPurchase purchase = null;
        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (response != 0) {
            result = new IabResult(response, "Unable to buy item (response: " + response + ")");
        } else {
            try {
                purchase = new IabPurchase(itemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(0, "Success");
            } catch (Exception e) {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    public IabInventory queryInventory(boolean querySkuDetails, List<String> skus) throws Exception {
        IabInventory inventory = new IabInventory();
        for (String type : new String[]{"inapp", "subs"}) {
            for (String json : IInAppBillingService.getPurchases(context.getPackageName(), type)) {
                inventory.purchases.add(new IabPurchase(type, json, null));
            }
        }
        if (querySkuDetails && skus != null) {
            for (String sku : skus) {
                inventory.skuDetails.put(sku, new SkuDetails(IInAppBillingService.getSkuDetails(sku)));
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        new Thread() {
            @Override
            public void run() {
                IabInventory inventory = null;
                IabResult result;
                try {
                    inventory = queryInventory(querySkuDetails, skus);
                    result = new IabResult(0, "Inventory refresh successful.");
                } catch (Exception e) {
                    result = new IabResult(-1003, "Error refreshing inventory.");
                }
                final IabInventory inv = inventory;
                final IabResult res = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryLoaded(res, inv);
                    }
                });
            }
        }.start();
    }

    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
        final int response = IInAppBillingService.consumePurchase(purchase.getPurchaseToken());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume: " + response));
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onBillingSetup(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onInventoryLoaded(IabResult result, IabInventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }
}
