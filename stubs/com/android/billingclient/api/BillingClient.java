// Stand-in for Google Play Billing 3.x (not served at that version; no Play Store here).
// It connects at once and supports subscriptions. Sku details come from `listing`, which is
// empty until the example or a test fills it. A purchase flow answers unpaid, later on the main
// thread: the listener gets USER_CANCELED and no purchase. Queried purchases are those held in
// `purchases` under their sku type, none unless a test adds one; consuming drops the purchase
// with that token.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "Billing";
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    public static final List<SkuDetails> listing = new ArrayList<>();
    public static final Map<String, List<Purchase>> purchases = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(OK);
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "connection ended");
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : listing) {
            if (details.getType().equals(params.skuType) && params.skusList.contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(OK, found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "purchase flow for " + (params.skuDetails == null ? null : params.skuDetails.getSku()) + ": unpaid");
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null));
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        for (List<Purchase> held : purchases.values()) {
            held.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        consumeListener.onConsumeResponse(OK, params.purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(OK, new ArrayList<>(purchases.getOrDefault(skuType, new ArrayList<>())));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
