/*
 * Holds two SKU-keyed maps that the package fills through the package-private add methods while
 * reading store replies; code outside the package can only look entries up, and can't create an
 * Inventory either, since the constructor is package-private.
 */
package ru.zendavex.utill.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: product details and owned purchases, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * null when the store did not list the SKU.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // A second entry with the same SKU replaces the first, in both maps.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
