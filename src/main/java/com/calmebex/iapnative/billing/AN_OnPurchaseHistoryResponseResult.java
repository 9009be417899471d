/*
 * Wraps a purchase history response: the billing outcome plus each record kept as an AN_Purchase
 * of its original JSON and signature.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.List;

public class AN_OnPurchaseHistoryResponseResult extends AN_BillingResult {
    private final List<AN_Purchase> m_PurchaseHistoryRecords = new ArrayList<>();

    public AN_OnPurchaseHistoryResponseResult(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
        super(billingResult);
        // A null record list leaves m_PurchaseHistoryRecords empty rather than failing, so the
        // JSON still carries an array.
        if (records != null) {
            for (PurchaseHistoryRecord record : records) {
                m_PurchaseHistoryRecords.add(new AN_Purchase(record.getOriginalJson(), record.getSignature()));
            }
        }
    }
}
