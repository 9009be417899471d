/*
 * Turns the purchase token from the game's JSON into the billing library's consume parameters.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.ConsumeParams;

/**
 * Read from the game's JSON.
 */
public class AN_ConsumeParams {
    private String m_PurchaseToken;

    public ConsumeParams getConsumeParams() {
        return ConsumeParams.newBuilder().setPurchaseToken(m_PurchaseToken).build();
    }
}
