// Stand-in for the Play billing library (not served here): only the members that the plug-in calls,
// answered from BillingServiceStandIn. No purchase is ever paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int FEATURE_NOT_SUPPORTED = -2;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here, and build does not require it the way the library's build does.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here; the library uses it to bind to the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not ready.");
    }

    /**
     * Calls the listener before returning and never calls onBillingServiceDisconnected, whereas
     * the library answers asynchronously once its service connection is set up.
     */
    public void startConnection(BillingClientStateListener listener) {
        BillingResult failure;
        synchronized (BillingServiceStandIn.class) {
            failure = BillingServiceStandIn.setupFailure;
        }
        ready = failure == null;
        listener.onBillingSetupFinished(ready ? result(BillingResponseCode.OK, "") : failure);
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return disconnected();
        synchronized (BillingServiceStandIn.class) {
            // Support comes only from names given to BillingServiceStandIn.supportFeature, not
            // from the device's Play service as in the library.
            return BillingServiceStandIn.features.contains(feature)
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported.");
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingServiceStandIn.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails skuDetails = BillingServiceStandIn.products.get(sku);
                if (skuDetails != null && skuDetails.getType().equals(params.getType())) {
                    details.add(skuDetails);
                }
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    /**
     * The flow opens, and the user leaves it without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        boolean known;
        synchronized (BillingServiceStandIn.class) {
            known = BillingServiceStandIn.products.containsKey(params.getSkuDetails().getSku());
        }
        if (!known) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "The requested product is not available.");
        }
        // The cancellation reaches the listener before launchBillingFlow returns and no purchase
        // screen is shown, whereas the library reports the outcome only after the user leaves its
        // flow.
        purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The user canceled the purchase flow."), null);
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingServiceStandIn.class) {
            for (Purchase purchase : BillingServiceStandIn.owned) {
                if (purchase.getType().equals(params.getProductType())) purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (BillingServiceStandIn.class) {
            for (Purchase purchase : BillingServiceStandIn.history) {
                if (purchase.getType().equals(skuType)) {
                    records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
                }
            }
        }
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
    }

    /**
     * Answered before returning, whereas the library replies asynchronously. The same holds for
     * consumeAsync.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(takeOwned(params.getPurchaseToken(), false));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(takeOwned(params.getPurchaseToken(), true), params.getPurchaseToken());
    }

    /**
     * Acknowledges the owned purchase of the token, or consumes it, so that it is owned no more.
     */
    private BillingResult takeOwned(String purchaseToken, boolean consume) {
        if (!ready) return disconnected();
        synchronized (BillingServiceStandIn.class) {
            for (Purchase purchase : BillingServiceStandIn.owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    if (consume) BillingServiceStandIn.owned.remove(purchase);
                    else purchase.acknowledge();
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned by the user.");
    }
}
