/*
 * Exposes the Google Play Billing client to Unity as static calls that take integer ids and JSON
 * strings instead of Java objects. Builders and clients are wrapped in AN_LinkedObject, whose JSON
 * goes back to the caller. Later calls receive an id and fetch the matching object from
 * AN_HashStorage by casting it. The expected order is NewBuilder, then Build with the builder's
 * id, then StartConnection on the client's id before any query or purchase call. Every
 * asynchronous result is wrapped in a result object and sent back through
 * AN_UnityBridge.sendCallback to the handler the caller passed in.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.AN_LinkedObject;
import com.calmebex.iapnative.core.templates.SA_Result;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_BillingClient {

    /**
     * The builder is bound to the current Unity activity; the id from the returned JSON is what
     * Build expects.
     */
    public static String NewBuilder() {
        BillingClient.Builder builder = BillingClient.newBuilder(AN_UnityBridge.currentActivity);
        AN_LinkedObject linkedObject = new AN_LinkedObject(builder);
        return linkedObject.toJson();
    }

    /**
     * The id must refer to a builder from NewBuilder, or the cast fails with ClassCastException.
     * The returned JSON describes the new client, not the builder.
     */
    public static String Build(int builderId, final AN_CallbackJsonHandler onPurchasesUpdated) {
        BillingClient.Builder builder = (BillingClient.Builder) AN_HashStorage.get(builderId);
        // The listener forwards every purchase update to onPurchasesUpdated, passing the response
        // code both on its own and inside the billing result.
        BillingClient billingClient = builder
                .setListener((billingResult, purchases) -> AN_UnityBridge.sendCallback(onPurchasesUpdated,
                        new AN_Purchase.PurchasesResult(billingResult.getResponseCode(), billingResult, purchases)))
                .enablePendingPurchases()
                .build();
        return new AN_LinkedObject(billingClient).toJson();
    }

    public static void StartConnection(
            int id,
            final AN_CallbackJsonHandler onBillingSetupFinished,
            final AN_CallbackJsonHandler onBillingServiceDisconnected) {

        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                SA_Result result;
                // Only an OK response produces the default SA_Result; any other code is sent with
                // its debug message so the Unity side can tell success from failure.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    result = new SA_Result();
                else result = new SA_Result(billingResult.getResponseCode(), billingResult.getDebugMessage());
                AN_UnityBridge.sendCallback(onBillingSetupFinished, result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is reported with a default result and nothing here reconnects, so
                // the caller must call StartConnection again.
                SA_Result result = new SA_Result();
                AN_UnityBridge.sendCallback(onBillingServiceDisconnected, result);
            }
        });
    }

    public static void LaunchBillingFlow(
            int id,
            String jsonBillingFlowParams) {

        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        AN_BillingFlowParams params = AN_UnityBridge.fromJson(
                jsonBillingFlowParams,
                AN_BillingFlowParams.class);

        // Nothing is returned; the purchase outcome arrives later through the listener set in
        // Build, not through this method.
        billingClient.launchBillingFlow(AN_UnityBridge.currentActivity, params.getBillingFlowParams());
    }

    public static void ConsumeAsync(int id, String jsonConsumeParams, final AN_CallbackJsonHandler callback) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);

        AN_ConsumeParams params = AN_UnityBridge.fromJson(jsonConsumeParams, AN_ConsumeParams.class);
        // The response pairs the billing result with the token of the consumed purchase.
        billingClient.consumeAsync(params.getConsumeParams(),
                (billingResult, purchaseToken) -> {
                    AN_OnConsumeResponseResult result = new AN_OnConsumeResponseResult(billingResult, purchaseToken);
                    AN_UnityBridge.sendCallback(callback, result);
                });
    }

    public static void AcknowledgePurchase(int id, String jsonParams, final AN_CallbackJsonHandler callback) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        AN_AcknowledgePurchaseParams acknowledgeParams = AN_UnityBridge.fromJson(jsonParams, AN_AcknowledgePurchaseParams.class);
        AcknowledgePurchaseParams params = acknowledgeParams.getAcknowledgeParams();
        billingClient.acknowledgePurchase(params, billingResult -> {
            // The token is read from the parameters built before the call, because the acknowledge
            // response carries only a billing result.
            AN_OnAcknowledgeResponseResult result = new AN_OnAcknowledgeResponseResult(billingResult, params.getPurchaseToken());
            AN_UnityBridge.sendCallback(callback, result);
        });
    }

    public static void QuerySkuDetailsAsync(int id, String jsonParams, final AN_CallbackJsonHandler callback) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        AN_SkuDetailsParams parameters = AN_UnityBridge.fromJson(jsonParams, AN_SkuDetailsParams.class);

        // The query parameters are rebuilt from the parsed type and SKU list, so only those two
        // values from the JSON reach the query.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setType(parameters.getType());
        builder.setSkusList(parameters.getSkusList());
        billingClient.querySkuDetailsAsync(builder.build(),
                (billingResult, skuDetailsList) -> {
                    AN_SkuDetailsResult result = new AN_SkuDetailsResult(billingResult, skuDetailsList);
                    AN_UnityBridge.sendCallback(callback, result);
                });
    }

    public static void QueryPurchasesAsync(int id, String type, final AN_CallbackJsonHandler callback) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        // type is passed straight through as the product type string of the billing library.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        billingClient.queryPurchasesAsync(params,
                (billingResult, purchases) -> {
                    AN_Purchase.PurchasesResult result = new AN_Purchase.PurchasesResult(
                            billingResult.getResponseCode(),
                            billingResult, purchases);
                    AN_UnityBridge.sendCallback(callback, result);
                });
    }

    public static void QueryPurchaseHistoryAsync(int id, String skuType, final AN_CallbackJsonHandler callback) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        // skuType is passed straight through to the history query without checking.
        billingClient.queryPurchaseHistoryAsync(skuType,
                (billingResult, purchaseHistoryRecordList) -> {
                    AN_OnPurchaseHistoryResponseResult result = new AN_OnPurchaseHistoryResponseResult(billingResult, purchaseHistoryRecordList);
                    AN_UnityBridge.sendCallback(callback, result);
                });
    }

    /**
     * The client is not removed from AN_HashStorage, so the id still resolves after the connection
     * ends.
     */
    public static void EndConnection(int id) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        billingClient.endConnection();
    }

    public static boolean IsReady(int id) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        return billingClient.isReady();
    }

    /**
     * Only the response code of the feature check is returned, for example OK when the feature is
     * supported; the debug message is dropped.
     */
    public static int IsFeatureSupported(int id, String feature) {
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(id);
        return billingClient.isFeatureSupported(feature).getResponseCode();
    }
}
