// Stand-in for Google Play Billing Library 4.0.0 (the store needs a device): see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase
{
  private final String originalJson;
  private final String signature;
  private final JSONObject parsedJson;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
  {
    originalJson = jsonPurchaseInfo;
    this.signature = signature;
    parsedJson = new JSONObject(jsonPurchaseInfo);
  }

  public String getOriginalJson()
  {
    return originalJson;
  }

  public String getSignature()
  {
    return signature;
  }

  public String getPurchaseToken()
  {
    return parsedJson.optString("purchaseToken");
  }

  /**
   * Only productId is read here; the library reads a productIds list first.
   */
  public ArrayList<String> getSkus()
  {
    return new ArrayList<>(Collections.singletonList(parsedJson.optString("productId")));
  }
}
