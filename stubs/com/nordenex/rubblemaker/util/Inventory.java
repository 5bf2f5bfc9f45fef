/*
 * Stand-in for the app store's in-app billing service (see IabHelper): the purchases owned when
 * the inventory was queried.
 */
package com.nordenex.rubblemaker.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> purchases) {
        mPurchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
