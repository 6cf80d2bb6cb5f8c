// Stand-in for Google Play Billing Library 4.0.0 (the store needs a device): see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
  private final String originalJson;
  private final JSONObject parsedJson;

  /**
   * Unlike the library, an empty productId is accepted here, not rejected.
   */
  public SkuDetails(String jsonSkuDetails) throws JSONException
  {
    originalJson = jsonSkuDetails;
    parsedJson = new JSONObject(jsonSkuDetails);
  }

  public String getOriginalJson()
  {
    return originalJson;
  }

  public String getSku()
  {
    return parsedJson.optString("productId");
  }

  public String getType()
  {
    return parsedJson.optString("type");
  }
}
