// Stand-in for Google Play Billing Library 4.0.0 (the store needs a device): see BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
  void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
