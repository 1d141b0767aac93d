package com.velvovia.vending.billing.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabInventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    List<IabPurchase> purchases = new ArrayList<IabPurchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<IabPurchase> getAllPurchases() {
        return purchases;
    }
}
