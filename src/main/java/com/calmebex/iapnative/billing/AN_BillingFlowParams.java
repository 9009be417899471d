/*
 * Rebuilds SkuDetails from its JSON string and wraps it as billing flow parameters; a malformed
 * string comes out as IllegalArgumentException instead of the checked JSONException.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

/**
 * Read from the game's JSON: the details of the product to buy, as AN_SkuDetailsResult gave them.
 */
public class AN_BillingFlowParams {
    private String m_SkuDetails;

    public BillingFlowParams getBillingFlowParams() {
        try {
            return BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(m_SkuDetails)).build();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid product details", e);
        }
    }
}
