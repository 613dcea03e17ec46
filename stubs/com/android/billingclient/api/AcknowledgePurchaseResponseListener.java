// Stand-in for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener (listener interface).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
