package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for IabHelper of Google Play In-app Billing v3 (sample code, not served from Maven Central),
 * cut to what the app calls: reaches no store, so nothing is ever bought and every product answers unpaid.
 */
public class IabHelper {

    /** Told how a purchase flow ended. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean purchased, String sku);
    }

    public IabHelper(Context context) {
    }

    /** Whether the user owns the product: never. */
    public boolean hasPurchase(String sku) {
        return false;
    }

    /** The products the user owns: none. */
    public List<String> getAllOwnedSkus() {
        return Collections.emptyList();
    }

    /** Ends at once unpaid, as there is no store to buy from. */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(false, sku);
    }
}
