/*
 * Base of the billing results: only a non-OK response code marks the result failed, copying that
 * code and the library's debug message into SA_Result's error fields.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.calmebex.iapnative.core.templates.SA_Result;

/**
 * A result that fails with the billing response code and debug message unless the code is OK.
 */
class AN_BillingResult extends SA_Result {

    AN_BillingResult(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            setError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
