/*
 * Turns the purchase token from the game's JSON into the billing library's acknowledge parameters.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;

/**
 * Read from the game's JSON.
 */
public class AN_AcknowledgePurchaseParams {
    private String m_PurchaseToken;

    public AcknowledgePurchaseParams getAcknowledgeParams() {
        return AcknowledgePurchaseParams.newBuilder().setPurchaseToken(m_PurchaseToken).build();
    }
}
