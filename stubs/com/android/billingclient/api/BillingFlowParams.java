// Stand-in for Google Play Billing Library 4.0.0 (the store needs a device): see BillingClient.
// The stand-in's flows are never paid, so what they are launched with is not kept.
package com.android.billingclient.api;

public final class BillingFlowParams
{
  public static Builder newBuilder()
  {
    return new Builder();
  }

  public static final class Builder
  {
    public Builder setSkuDetails(SkuDetails skuDetails)
    {
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId)
    {
      return this;
    }

    public Builder setObfuscatedProfileId(String obfuscatedProfileId)
    {
      return this;
    }

    public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams)
    {
      return this;
    }

    /**
     * Unlike the library, build here accepts params with no SkuDetails set.
     */
    public BillingFlowParams build()
    {
      return new BillingFlowParams();
    }
  }

  public static final class SubscriptionUpdateParams
  {
    public static Builder newBuilder()
    {
      return new Builder();
    }

    public static final class Builder
    {
      public Builder setOldSkuPurchaseToken(String purchaseToken)
      {
        return this;
      }

      public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode)
      {
        return this;
      }

      public SubscriptionUpdateParams build()
      {
        return new SubscriptionUpdateParams();
      }
    }
  }

  public @interface ProrationMode
  {
    int IMMEDIATE_WITH_TIME_PRORATION = 1;
    int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
    int IMMEDIATE_WITHOUT_PRORATION = 3;
    int DEFERRED = 4;
    int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
  }
}
