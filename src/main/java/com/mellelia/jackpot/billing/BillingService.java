/*
 * Wraps one BillingClient for the engine. startSetup builds and connects it, and the query and
 * purchase calls use it. Every asynchronous result goes through a *Finished helper, which logs it
 * and, while a listener is set, calls the matching BillingListener method. Two maps fill as
 * results arrive: queryInventory stores SkuDetails by SKU, which launch needs to start a flow, and
 * every reported purchase stores its token by SKU, which a subscription change needs to name the
 * old subscription. So queryInventory must run before purchase, and a report that included the old
 * subscription must come before a replacing purchase.
 */
package com.mellelia.jackpot.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProrationMode;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Play Billing for the engine, on UnityPlayer.currentActivity. Every result goes to the
 * BillingListener given to startSetup; after dispose, nothing is reported.
 */
public enum BillingService implements PurchasesUpdatedListener
{
  INSTANCE;

  /**
   * One answer shared by every call made before setup, after dispose or while the connection is
   * down; the *Finished helpers log and report it like a store result.
   */
  private static final BillingResult DISCONNECTED = result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not set up");

  /**
   * Read by log(); stays off until enableLogging(true).
   */
  private boolean logging;
  /**
   * Null before startSetup and after dispose; isReady checks both this and the connection state.
   */
  private BillingClient client;
  /**
   * Cleared by dispose; reporting() checks it, so results that arrive afterwards are only logged.
   */
  private BillingListener listener;
  /**
   * Filled by queryInventory's callbacks and keyed by SKU; launch starts a flow only for a SKU
   * found here.
   */
  private final Map<String, SkuDetails> skuDetails = new ConcurrentHashMap<>();
  /**
   * Maps a SKU to the latest token seen in any reported purchase list, from flows and queries
   * alike. A newer purchase of the same SKU overwrites the entry, and nothing removes entries, not
   * even consume.
   */
  private final Map<String, String> purchaseTokens = new ConcurrentHashMap<>();
  // The product of a launched flow whose end has not come yet.
  private String launchedProductId;

  public void enableLogging(boolean enable)
  {
    logging = enable;
  }

  /**
   * Call dispose before setting up again: this assigns a new client and listener but does not end
   * the previous client's connection.
   */
  public void startSetup(BillingListener listener)
  {
    this.listener = listener;
    // setListener(this) sends every purchase-flow result to onPurchasesUpdated.
    client = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(this).enablePendingPurchases().build();
    client.startConnection(new BillingClientStateListener()
    {
      @Override
      public void onBillingSetupFinished(BillingResult result)
      {
        if (reporting("setup", result))
          INSTANCE.listener.onSetupFinished(result.getResponseCode(), result.getDebugMessage());
      }

      @Override
      public void onBillingServiceDisconnected()
      {
        // Only logged, with no reconnect; while the client reports not ready, later calls are
        // answered with DISCONNECTED until startSetup runs again.
        log("disconnected");
      }
    });
  }

  /**
   * itemSkus must not be null, because Arrays.asList needs an array; a null subsSkus skips the
   * subscription query.
   */
  public void queryInventory(String[] itemSkus, String[] subsSkus)
  {
    queryInventory(SkuType.INAPP, itemSkus, subsSkus, new ArrayList<SkuDetails>());
  }

  /**
   * Queries the details of skus, then those of nextSkus as subscriptions, and reports all found.
   */
  private void queryInventory(String skuType, String[] skus, final String[] nextSkus, final List<SkuDetails> found)
  {
    // If the connection drops between the two queries, the details the first query found are still
    // reported, with DISCONNECTED.
    if (!isReady())
    {
      inventoryFinished(DISCONNECTED, found);
      return;
    }
    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
    client.querySkuDetailsAsync(params, (result, details) ->
    {
      // details may be null on an error; whatever does arrive is cached and kept even when the
      // chain stops.
      if (details != null)
      {
        found.addAll(details);
        for (SkuDetails detail : details)
          skuDetails.put(detail.getSku(), detail);
      }
      // Example: with items {gems, unknown} and subscriptions {pass}, the INAPP query returns
      // gems, the SUBS query returns pass, and one report lists both, while unknown is simply
      // absent. A non-OK first result stops the chain and reports that code with what was found so
      // far.
      if (result.getResponseCode() == BillingResponseCode.OK && nextSkus != null)
        queryInventory(SkuType.SUBS, nextSkus, null, found);
      else
        inventoryFinished(result, found);
    });
  }

  public void purchase(String productId, String signature, String userId)
  {
    // oldSkus is null, so no token is looked up and prorationMode 0 is never used.
    launch(productId, signature, userId, null, 0);
  }

  /**
   * Each purchaseWith* method differs only in the ProrationMode applied when replacing the owned
   * oldSkus subscription.
   */
  public void purchaseWithTimeProration(String productId, String signature, String oldSkus, String userId)
  {
    launch(productId, signature, userId, oldSkus, ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
  }

  public void purchaseWithChargeProratedPrice(String productId, String signature, String oldSkus, String userId)
  {
    launch(productId, signature, userId, oldSkus, ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);
  }

  public void purchaseWithoutProration(String productId, String signature, String oldSkus, String userId)
  {
    launch(productId, signature, userId, oldSkus, ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
  }

  public void purchaseWithFullPrice(String productId, String signature, String oldSkus, String userId)
  {
    launch(productId, signature, userId, oldSkus, ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE);
  }

  public void purchaseWithDeferred(String productId, String signature, String oldSkus, String userId)
  {
    launch(productId, signature, userId, oldSkus, ProrationMode.DEFERRED);
  }

  /**
   * Launches the flow for productId; with oldSkus, it replaces that owned subscription.
   */
  private void launch(String productId, String signature, String userId, String oldSkus, int prorationMode)
  {
    log("purchase " + productId + (oldSkus == null ? "" : " replacing " + oldSkus));
    // Both lookups come before the checks, which then run in a fixed order: not ready, unknown
    // product, old subscription not owned.
    SkuDetails details = skuDetails.get(productId);
    String oldToken = oldSkus == null ? null : purchaseTokens.get(oldSkus);
    // Example: purchaseWithDeferred(gold, ..., bronze) with gold's details cached but no token for
    // bronze reports ITEM_NOT_OWNED (8) without launching anything.
    if (!isReady())
      purchaseFinished(DISCONNECTED, null);
    else if (details == null)
      purchaseFinished(result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId), null);
    else if (oldSkus != null && oldToken == null)
      purchaseFinished(result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned " + oldSkus), null);
    else
    {
      BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
          .setSkuDetails(details)
          .setObfuscatedAccountId(userId)
          .setObfuscatedProfileId(signature);
      if (oldToken != null)
        params.setSubscriptionUpdateParams(SubscriptionUpdateParams.newBuilder()
            .setOldSkuPurchaseToken(oldToken)
            .setReplaceSkusProrationMode(prorationMode)
            .build());
      // Set before launching, so a flow whose onPurchasesUpdated never comes can still be ended by
      // ensureFinishPausedPurchase.
      launchedProductId = productId;
      BillingResult result = client.launchBillingFlow(UnityPlayer.currentActivity, params.build());
      // A failed launch goes through onPurchasesUpdated, so launchedProductId is cleared and the
      // engine still gets exactly one purchase result.
      if (result.getResponseCode() != BillingResponseCode.OK)
        onPurchasesUpdated(result, null);
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
  {
    // Cleared first, so any flow end, whether from the store or from ensureFinishPausedPurchase,
    // leaves nothing pending and a later ensureFinishPausedPurchase returns false.
    launchedProductId = null;
    purchaseFinished(result, purchases);
  }

  /**
   * Ends a launched flow whose result was lost while the app was paused, as cancelled.
   */
  public boolean ensureFinishPausedPurchase()
  {
    // False when no flow is pending, so calling it is harmless; true means a USER_CANCELED (1)
    // purchase result has just been passed on.
    if (launchedProductId == null)
      return false;
    log("paused purchase " + launchedProductId);
    onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Purchase of " + launchedProductId + " did not finish"), null);
    return true;
  }

  public void consume(String sku, String purchaseToken)
  {
    consume(sku, purchaseToken, null);
  }

  /**
   * developerPayload is only echoed back to the listener; ConsumeParams carries just the token.
   */
  public void consume(final String sku, final String purchaseToken, final String developerPayload)
  {
    if (!isReady())
    {
      consumeFinished(DISCONNECTED, sku, purchaseToken, developerPayload);
      return;
    }
    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
    // The callback's token is ignored; the report carries the sku and token the caller passed.
    client.consumeAsync(params, (result, token) -> consumeFinished(result, sku, purchaseToken, developerPayload));
  }

  public void acknowledge(String sku, String purchaseToken)
  {
    acknowledge(sku, purchaseToken, null);
  }

  /**
   * As with consume, developerPayload never reaches the store and only comes back in
   * onAcknowledgeFinished.
   */
  public void acknowledge(final String sku, final String purchaseToken, final String developerPayload)
  {
    if (!isReady())
    {
      acknowledgeFinished(DISCONNECTED, sku, purchaseToken, developerPayload);
      return;
    }
    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
    client.acknowledgePurchase(params, result -> acknowledgeFinished(result, sku, purchaseToken, developerPayload));
  }

  /**
   * All owned in-app purchases, then all subscriptions, arrive in a single
   * onQueryPurchasesFinished.
   */
  public void queryPurchases()
  {
    queryPurchases(SkuType.INAPP, SkuType.SUBS, new ArrayList<Purchase>());
  }

  /**
   * Queries only the given type; the report still refreshes purchaseTokens, which a later
   * subscription change needs.
   */
  public void queryPurchases(String skuType)
  {
    queryPurchases(skuType, null, new ArrayList<Purchase>());
  }

  /**
   * Queries the owned purchases of skuType, then those of nextSkuType, and reports all found.
   */
  private void queryPurchases(String skuType, final String nextSkuType, final List<Purchase> found)
  {
    if (!isReady())
    {
      purchasesFinished(DISCONNECTED, found);
      return;
    }
    // If the second query fails, the first type's purchases stay in found and are reported with
    // the failing code.
    client.queryPurchasesAsync(skuType, (result, purchases) ->
    {
      found.addAll(purchases);
      if (result.getResponseCode() == BillingResponseCode.OK && nextSkuType != null)
        queryPurchases(nextSkuType, null, found);
      else
        purchasesFinished(result, found);
    });
  }

  /**
   * Afterwards calls are answered with DISCONNECTED, but reporting() finds no listener, so the
   * engine hears nothing. Both caches survive and are used again after the next startSetup.
   */
  public void dispose()
  {
    log("dispose");
    if (client != null)
      client.endConnection();
    client = null;
    listener = null;
  }

  private boolean isReady()
  {
    return client != null && client.isReady();
  }

  private void inventoryFinished(BillingResult result, List<SkuDetails> details)
  {
    String[] json = new String[details.size()];
    for (int i = 0; i < json.length; i++)
      json[i] = details.get(i).getOriginalJson();
    if (reporting("inventory", result))
      listener.onInventoryFinished(result.getResponseCode(), result.getDebugMessage(), json);
  }

  private void purchaseFinished(BillingResult result, List<Purchase> purchases)
  {
    // purchaseData runs before the listener check, so purchase tokens are recorded even when
    // nothing is reported.
    String[][] data = purchaseData(purchases);
    if (reporting("purchase", result))
      listener.onPurchaseFinished(result.getResponseCode(), result.getDebugMessage(), data[0], data[1]);
  }

  private void purchasesFinished(BillingResult result, List<Purchase> purchases)
  {
    String[][] data = purchaseData(purchases);
    if (reporting("purchases", result))
      listener.onQueryPurchasesFinished(result.getResponseCode(), result.getDebugMessage(), data[0], data[1]);
  }

  private void consumeFinished(BillingResult result, String sku, String purchaseToken, String developerPayload)
  {
    if (reporting("consume " + sku, result))
      listener.onConsumeFinished(result.getResponseCode(), result.getDebugMessage(), sku, purchaseToken, developerPayload);
  }

  private void acknowledgeFinished(BillingResult result, String sku, String purchaseToken, String developerPayload)
  {
    if (reporting("acknowledge " + sku, result))
      listener.onAcknowledgeFinished(result.getResponseCode(), result.getDebugMessage(), sku, purchaseToken, developerPayload);
  }

  /**
   * The purchases' original JSON and signatures; their tokens are kept for subscription changes.
   */
  private String[][] purchaseData(List<Purchase> purchases)
  {
    // Null purchases, as from a cancelled or failed flow, give two empty arrays. data[0][i] and
    // data[1][i] always belong to the same purchase. Example: one purchase of coins with token t
    // gives {[json], [signature]} and maps coins to t; a purchase of several SKUs maps each of
    // them to the same token.
    int count = purchases == null ? 0 : purchases.size();
    String[][] data = new String[2][count];
    for (int i = 0; i < count; i++)
    {
      Purchase purchase = purchases.get(i);
      data[0][i] = purchase.getOriginalJson();
      data[1][i] = purchase.getSignature();
      for (String sku : purchase.getSkus())
        purchaseTokens.put(sku, purchase.getPurchaseToken());
    }
    return data;
  }

  /**
   * Logs the step's result and tells whether there is a listener to report it to.
   */
  private boolean reporting(String step, BillingResult result)
  {
    log(step + ": " + result.getResponseCode() + " " + result.getDebugMessage());
    // The listener is cleared only by dispose, so this is what silences reports.
    return listener != null;
  }

  private void log(String message)
  {
    if (logging)
      Log.d(message);
  }

  private static BillingResult result(int responseCode, String debugMessage)
  {
    // Builds a result shaped like the client's, so locally detected failures travel the same
    // reporting path.
    return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
  }
}
