// Stand-in for the Play billing library (not served here): only the members that the plug-in calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final JSONObject json;

    /**
     * Built from sku, type and token, whereas the library's Purchase takes the service's JSON and
     * signature.
     */
    Purchase(String sku, String type, String purchaseToken) {
        try {
            json = new JSONObject().put("productId", sku).put("type", type)
                    .put("purchaseToken", purchaseToken).put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSignature() {
        // The stand-in signs nothing.
        return "";
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    String getType() {
        return json.optString("type");
    }

    void acknowledge() {
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
