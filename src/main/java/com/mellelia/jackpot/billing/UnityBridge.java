/*
 * Exposes static entry points that Unity calls to drive the in-app billing singleton, and each one
 * simply forwards its arguments to BillingService.INSTANCE. The inventory, consume, acknowledge
 * and purchase-query calls are posted to the current Unity activity's UI thread and return before
 * the work runs. Setup, logging, every purchase variant, the paused-purchase check and dispose run
 * on the calling thread instead. Only ensureFinishPausedPurchase hands a value back; startSetup
 * passes the listener on to the service.
 */
package com.mellelia.jackpot.billing;

import com.unity3d.player.UnityPlayer;

public class UnityBridge
{
  public static void enableLogging(boolean enable)
  {
    BillingService.INSTANCE.enableLogging(enable);
  }

  public static void startSetup(BillingListener listener)
  {
    BillingService.INSTANCE.startSetup(listener);
  }

  /**
   * The SKU arrays are captured by the Runnable, so callers must not reuse or change them until
   * the UI thread has run the query.
   */
  public static void queryInventory(final String[] itemSkus, final String[] subsSkus)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.queryInventory(itemSkus, subsSkus); }
    });
  }

  /**
   * The purchase variants are not posted to the UI thread; they run on whatever thread Unity calls
   * from.
   */
  public static void purchase(String productId, String signature, String userId)
  {
    BillingService.INSTANCE.purchase(productId, signature, userId);
  }

  public static void purchaseWithTimeProration(String productId, String signature, String oldSkus, String userId)
  {
    BillingService.INSTANCE.purchaseWithTimeProration(productId, signature, oldSkus, userId);
  }

  public static void purchaseWithChargeProratedPrice(String productId, String signature, String oldSkus, String userId)
  {
    BillingService.INSTANCE.purchaseWithChargeProratedPrice(productId, signature, oldSkus, userId);
  }

  public static void purchaseWithoutProration(String productId, String signature, String oldSkus, String userId)
  {
    BillingService.INSTANCE.purchaseWithoutProration(productId, signature, oldSkus, userId);
  }

  public static void purchaseWithFullPrice(String productId, String signature, String oldSkus, String userId)
  {
    BillingService.INSTANCE.purchaseWithFullPrice(productId, signature, oldSkus, userId);
  }

  public static void purchaseWithDeferred(String productId, String signature, String oldSkus, String userId)
  {
    BillingService.INSTANCE.purchaseWithDeferred(productId, signature, oldSkus, userId);
  }

  /**
   * Runs synchronously on the caller's thread so the service's boolean can be returned directly.
   */
  public static boolean ensureFinishPausedPurchase()
  {
    return BillingService.INSTANCE.ensureFinishPausedPurchase();
  }

  public static void consume(final String sku, final String purchaseToken)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.consume(sku, purchaseToken); }
    });
  }

  public static void consume(final String sku, final String purchaseToken, final String developerPayload)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.consume(sku, purchaseToken, developerPayload); }
    });
  }

  public static void acknowledge(final String sku, final String purchaseToken)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.acknowledge(sku, purchaseToken); }
    });
  }

  public static void acknowledge(final String sku, final String purchaseToken, final String developerPayload)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.acknowledge(sku, purchaseToken, developerPayload); }
    });
  }

  public static void queryPurchases()
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.queryPurchases(); }
    });
  }

  public static void queryPurchases(final String skuType)
  {
    runOnUiThread(new Runnable()
    {
      public void run() { BillingService.INSTANCE.queryPurchases(skuType); }
    });
  }

  public static void dispose()
  {
    BillingService.INSTANCE.dispose();
  }

  /**
   * Needs UnityPlayer.currentActivity to be non-null. Activity.runOnUiThread runs the task at once
   * when already on the UI thread and otherwise queues it.
   */
  private static void runOnUiThread(Runnable runnable)
  {
    UnityPlayer.currentActivity.runOnUiThread(runnable);
  }
}
