// Stand-in for Google Play Billing Library 4.0.0 (the store needs a device): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
  void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
