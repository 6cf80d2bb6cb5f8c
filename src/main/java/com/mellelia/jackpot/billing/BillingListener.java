/*
 * Each callback carries the BillingClient response code (0 for OK) and its debug message. Consume
 * and acknowledge echo back the sku, token and payload the engine passed, with a null payload from
 * the two-argument calls. From BillingService, arrays are empty rather than null when nothing was
 * found.
 */
package com.mellelia.jackpot.billing;

/**
 * Implemented by the engine and handed to startSetup: one callback for each result that
 * BillingService reports, with the store's response code and debug message. SKU details and
 * purchases come as their original JSON, purchases with their signatures at the same index.
 */
public interface BillingListener
{
  void onSetupFinished(int responseCode, String debugMessage);

  void onInventoryFinished(int responseCode, String debugMessage, String[] skuDetailsJson);

  void onPurchaseFinished(int responseCode, String debugMessage, String[] purchasesJson, String[] signatures);

  void onConsumeFinished(int responseCode, String debugMessage, String sku, String purchaseToken, String developerPayload);

  void onAcknowledgeFinished(int responseCode, String debugMessage, String sku, String purchaseToken, String developerPayload);

  void onQueryPurchasesFinished(int responseCode, String debugMessage, String[] purchasesJson, String[] signatures);
}
