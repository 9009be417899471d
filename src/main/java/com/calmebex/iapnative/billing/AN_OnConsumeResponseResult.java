/*
 * Pairs the billing outcome of a consume call with its purchase token, which the game's JSON then
 * carries.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;

public class AN_OnConsumeResponseResult extends AN_BillingResult {
    private final String m_PurchaseToken;

    public AN_OnConsumeResponseResult(BillingResult billingResult, String purchaseToken) {
        super(billingResult);
        m_PurchaseToken = purchaseToken;
    }
}
