// Stand-in for the Play billing service (not rebuilt here). It pays for nothing: it knows the
// products that its caller registers, owns only what a test's own call adds, and supports only the
// features that its caller names.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingServiceStandIn {
    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> history = new ArrayList<>();
    static final Set<String> features = new HashSet<>();
    static BillingResult setupFailure;

    private BillingServiceStandIn() {
    }

    public static synchronized void registerProduct(String sku, String type, String title, String price)
            throws JSONException {
        String json = new JSONObject().put("productId", sku).put("type", type)
                .put("title", title).put("price", price).toString();
        products.put(sku, new SkuDetails(json));
    }

    /**
     * A test's own call: the service then owns a purchase of sku under the token.
     */
    public static synchronized void addPurchase(String sku, String type, String purchaseToken) {
        Purchase purchase = new Purchase(sku, type, purchaseToken);
        owned.add(purchase);
        history.add(purchase);
    }

    public static synchronized void supportFeature(String feature) {
        features.add(feature);
    }

    /**
     * The next connections end their setup with this code and message; null lets them succeed.
     */
    public static synchronized void failSetup(Integer responseCode, String debugMessage) {
        setupFailure = responseCode == null ? null : new BillingResult(responseCode, debugMessage);
    }
}
