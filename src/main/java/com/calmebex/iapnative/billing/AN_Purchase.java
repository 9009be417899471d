/*
 * Keeps each purchase only as its original JSON and signature, the pair the game receives per
 * purchase. PurchasesResult adds a response code of its own beside the usual success or error, and
 * copies every Purchase it is given into that pair.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase, or a record of one, as its JSON and signature.
 */
public class AN_Purchase {
    private final String m_OriginalJson;
    private final String m_Signature;

    public AN_Purchase(String originalJson, String signature) {
        m_OriginalJson = originalJson;
        m_Signature = signature;
    }

    public static class PurchasesResult extends AN_BillingResult {
        private final int m_ResponseCode;
        private final List<AN_Purchase> m_Purchases = new ArrayList<>();

        public PurchasesResult(int responseCode, BillingResult billingResult, List<Purchase> purchases) {
            super(billingResult);
            m_ResponseCode = responseCode;
            // A null list yields no entries, so m_Purchases is empty rather than absent, as after
            // a cancelled flow.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    m_Purchases.add(new AN_Purchase(purchase.getOriginalJson(), purchase.getSignature()));
                }
            }
        }
    }
}
