// Stand-in for Google Play Billing Library 4.0.0's client, with its names and signatures: the
// store needs a device, so this one answers unpaid. It has no catalogue and owns nothing of its
// own; only a test's own call to addSkuDetails or addPurchase puts something in it. Every
// purchase flow ends, once the main looper runs, in onPurchasesUpdated with USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient
{
  public @interface SkuType
  {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public @interface BillingResponseCode
  {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_UNAVAILABLE = 4;
    int ITEM_NOT_OWNED = 8;
  }

  private static final Map<String, SkuDetails> catalogue = new ConcurrentHashMap<>();
  private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
  private static final Map<String, String> ownedTypes = new ConcurrentHashMap<>();

  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener)
  {
    this.listener = listener;
  }

  /** Stand-in only, for a test's own call: the store sells this product. */
  public static void addSkuDetails(SkuDetails skuDetails)
  {
    catalogue.put(skuDetails.getSku(), skuDetails);
  }

  /** Stand-in only, for a test's own call: the user owns this purchase of the given SkuType. */
  public static void addPurchase(String skuType, Purchase purchase)
  {
    owned.put(purchase.getPurchaseToken(), purchase);
    ownedTypes.put(purchase.getPurchaseToken(), skuType);
  }

  public static Builder newBuilder(Context context)
  {
    return new Builder();
  }

  /**
   * The listener is called at once on the caller's thread with OK, whereas the library binds to
   * the store service and answers later; no method here checks isReady, where the library answers
   * SERVICE_DISCONNECTED.
   */
  public void startConnection(BillingClientStateListener listener)
  {
    ready = true;
    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
  }

  public void endConnection()
  {
    ready = false;
  }

  public boolean isReady()
  {
    return ready;
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
  {
    List<SkuDetails> found = new ArrayList<>();
    for (String sku : params.getSkusList())
    {
      SkuDetails skuDetails = catalogue.get(sku);
      if (skuDetails != null && skuDetails.getType().equals(params.getSkuType()))
        found.add(skuDetails);
    }
    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
  }

  /**
   * The activity and params are ignored and no purchase screen is shown, unlike the library; the
   * cancel arrives only once the main looper runs.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "No payment here"), null);
      }
    });
    return result(BillingResponseCode.OK, "");
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
  {
    boolean wasOwned = owned.remove(params.getPurchaseToken()) != null;
    ownedTypes.remove(params.getPurchaseToken());
    listener.onConsumeResponse(ownership(wasOwned), params.getPurchaseToken());
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
  {
    listener.onAcknowledgePurchaseResponse(ownership(owned.containsKey(params.getPurchaseToken())));
  }

  public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
  {
    List<Purchase> found = new ArrayList<>();
    for (Map.Entry<String, Purchase> purchase : owned.entrySet())
    {
      if (skuType.equals(ownedTypes.get(purchase.getKey())))
        found.add(purchase.getValue());
    }
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
  }

  private static BillingResult ownership(boolean isOwned)
  {
    return isOwned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
  }

  private static BillingResult result(int responseCode, String debugMessage)
  {
    return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
  }

  public static final class Builder
  {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener)
    {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases()
    {
      return this;
    }

    /**
     * Build never fails here, whereas the library throws when no listener was set or
     * enablePendingPurchases was not called.
     */
    public BillingClient build()
    {
      return new BillingClient(listener);
    }
  }
}
