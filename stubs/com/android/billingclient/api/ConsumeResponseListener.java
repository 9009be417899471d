// Stand-in for the Play billing library (not served here): only the members that the plug-in calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
