/*
 * Stand-in for the app store's in-app billing service (see IabHelper): one bought item.
 */
package com.nordenex.rubblemaker.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final long mPurchaseTime;

    public Purchase(String sku, String orderId, long purchaseTime) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseTime = purchaseTime;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
