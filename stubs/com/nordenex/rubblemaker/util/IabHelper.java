/*
 * Stand-in for the app store's in-app billing service, not the store's own helper: it answers
 * unpaid. Setup succeeds, the inventory holds no purchase, a purchase flow ends cancelled and
 * handleActivityResult handles nothing. Only a test's own call puts a purchase into its store,
 * which the query then reports and a purchase flow returns as bought, or makes setup or the
 * inventory query fail.
 */
package com.nordenex.rubblemaker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static final Map<String, Purchase> sStore = new HashMap<>();
    private static boolean sSetupFails = false;
    private static boolean sQueryFails = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The key is kept by the real service only; the stand-in neither reads nor checks it. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(sSetupFails
                ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
    }

    /**
     * The real helper runs the query on a background thread and delivers the result later on the
     * main thread. Here the listener gets a copy of the store before the call returns.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (sQueryFails) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory"), null);
        } else {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"),
                    new Inventory(new HashMap<>(sStore)));
        }
    }

    /**
     * The real flow opens the store's purchase screen and reports through handleActivityResult.
     * Here the store entry alone decides the result, and requestCode and extraData are ignored.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = sStore.get(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "-1005:User cancelled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        sStore.remove(purchase.getSku());
        if (listener != null) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed"));
        }
    }

    /** For tests only: the store then owns this purchase. */
    public static void putPurchase(Purchase purchase) {
        sStore.put(purchase.getSku(), purchase);
    }

    /** For tests only: setup and the inventory query fail while these are set. */
    public static void setFailures(boolean setupFails, boolean queryFails) {
        sSetupFails = setupFails;
        sQueryFails = queryFails;
    }

    /** For tests only: back to an empty store that answers unpaid. */
    public static void reset() {
        sStore.clear();
        setFailures(false, false);
    }
}
