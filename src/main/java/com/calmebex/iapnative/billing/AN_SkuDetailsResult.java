/*
 * Keeps only each product's original JSON string, so the game gets an array of strings that it
 * parses itself, as the test and AN_BillingFlowParams do.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Each product's details as the JSON that the billing library gives.
 */
public class AN_SkuDetailsResult extends AN_BillingResult {
    private final List<String> m_SkuDetails = new ArrayList<>();

    public AN_SkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        super(billingResult);
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                m_SkuDetails.add(skuDetails.getOriginalJson());
            }
        }
    }
}
