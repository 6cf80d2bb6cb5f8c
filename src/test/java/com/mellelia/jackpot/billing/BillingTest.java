/*
 * Runs billing through UnityBridge on the launched activity and records each BillingListener call
 * as a short string, mostly the step and its response code. Products and purchases are handed to
 * BillingClient with addSkuDetails and addPurchase before they are queried. Codes in the asserts
 * are BillingResponseCode values: 0 OK, 1 USER_CANCELED, 4 ITEM_UNAVAILABLE, 8 ITEM_NOT_OWNED.
 * lastReport idles the main looper before reading, so results queued there have arrived.
 */
package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mellelia.utapri.shininglive.global.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
  private final List<String> reports = new ArrayList<>();

  private final BillingListener listener = new BillingListener()
  {
    public void onSetupFinished(int responseCode, String debugMessage)
    {
      reports.add("setup " + responseCode);
    }

    public void onInventoryFinished(int responseCode, String debugMessage, String[] skuDetailsJson)
    {
      reports.add("inventory " + responseCode + " " + Arrays.toString(skuDetailsJson));
    }

    public void onPurchaseFinished(int responseCode, String debugMessage, String[] purchasesJson, String[] signatures)
    {
      reports.add("purchase " + responseCode);
    }

    public void onConsumeFinished(int responseCode, String debugMessage, String sku, String purchaseToken, String developerPayload)
    {
      reports.add("consume " + responseCode + " " + sku + " " + purchaseToken + " " + developerPayload);
    }

    public void onAcknowledgeFinished(int responseCode, String debugMessage, String sku, String purchaseToken, String developerPayload)
    {
      reports.add("acknowledge " + responseCode + " " + sku + " " + purchaseToken + " " + developerPayload);
    }

    public void onQueryPurchasesFinished(int responseCode, String debugMessage, String[] purchasesJson, String[] signatures)
    {
      reports.add("purchases " + responseCode + " " + Arrays.toString(purchasesJson) + " " + Arrays.toString(signatures));
    }
  };

  @Before
  public void setUp() throws Exception
  {
    // Starts the activity first, so UnityPlayer.currentActivity is set before setup builds the
    // client.
    Host.launch(null);
    UnityBridge.enableLogging(true);
    UnityBridge.startSetup(listener);
    // Setup must report OK exactly once; clearing afterwards leaves each test only its own
    // reports.
    assertEquals(Arrays.asList("setup 0"), reports);
    reports.clear();
  }

  @After
  public void tearDown()
  {
    // Ends the connection and drops the listener, so the next test's setup starts from nothing.
    UnityBridge.dispose();
  }

  private static String sold(String sku, String skuType) throws Exception
  {
    // Minimal SkuDetails JSON holding only productId and type; the same string is returned so
    // asserts can compare it with what the inventory reports.
    String json = "{\"productId\":\"" + sku + "\",\"type\":\"" + skuType + "\"}";
    BillingClient.addSkuDetails(new SkuDetails(json));
    return json;
  }

  private static String owned(String sku, String skuType, String token) throws Exception
  {
    // The signature is "signature-" plus the token, so a report can be matched to its purchase.
    String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    BillingClient.addPurchase(skuType, new Purchase(json, "signature-" + token));
    return json;
  }

  private String lastReport()
  {
    shadowOf(Looper.getMainLooper()).idle();
    return reports.get(reports.size() - 1);
  }

  @Test
  public void inventoryListsTheQueriedProductsAndPurchasesEndUnpaid() throws Exception
  {
    String gems = sold("gems", SkuType.INAPP);
    String pass = sold("pass", SkuType.SUBS);

    UnityBridge.queryInventory(new String[] {"gems", "unknown"}, new String[] {"pass"});
    // unknown was never added, so only gems and pass come back, items before subscriptions.
    assertEquals("inventory 0 " + Arrays.asList(gems, pass), lastReport());

    UnityBridge.purchase("gems", "profile", "user");
    // gems has cached details, so a flow is launched and, once the looper runs, ends with
    // USER_CANCELED (1).
    assertEquals("purchase 1", lastReport());
    UnityBridge.purchase("unknown", "profile", "user");
    // unknown has no cached details, so ITEM_UNAVAILABLE (4) comes back without any flow.
    assertEquals("purchase 4", lastReport());
  }

  @Test
  public void ownedPurchaseIsListedAcknowledgedAndConsumedOnce() throws Exception
  {
    String coins = owned("coins", SkuType.INAPP, "token-coins");

    UnityBridge.queryPurchases();
    assertTrue(lastReport().contains(coins));
    assertTrue(lastReport().contains("signature-token-coins"));
    UnityBridge.acknowledge("coins", "token-coins");
    // The two-argument acknowledge passes a null payload, which comes back as null.
    assertEquals("acknowledge 0 coins token-coins null", lastReport());
    UnityBridge.consume("coins", "token-coins", "payload");
    assertEquals("consume 0 coins token-coins payload", lastReport());
    UnityBridge.consume("coins", "token-coins");
    // The token was consumed just above, so consuming it again gives ITEM_NOT_OWNED (8).
    assertEquals("consume 8 coins token-coins null", lastReport());
  }

  @Test
  public void subscriptionChangeNeedsTheOldSubscriptionOwned() throws Exception
  {
    sold("gold", SkuType.SUBS);
    owned("silver", SkuType.SUBS, "token-silver");
    // These two queries cache gold's details and silver's token, both of which the replacing
    // purchase needs.
    UnityBridge.queryInventory(new String[0], new String[] {"gold"});
    UnityBridge.queryPurchases(SkuType.SUBS);

    UnityBridge.purchaseWithTimeProration("gold", "profile", "silver", "user");
    // silver's token is known, so the replacing flow launches and ends like a plain purchase.
    assertEquals("purchase 1", lastReport());
    UnityBridge.purchaseWithDeferred("gold", "profile", "bronze", "user");
    // bronze was never owned and has no token, so ITEM_NOT_OWNED (8) comes back before any flow.
    assertEquals("purchase 8", lastReport());
  }

  @Test
  public void pausedPurchaseIsFinishedOnceAndDisposeSilencesReports() throws Exception
  {
    sold("chest", SkuType.INAPP);
    UnityBridge.queryInventory(new String[] {"chest"}, new String[0]);
    reports.clear();

    UnityBridge.purchase("chest", "profile", "user");
    // The looper has not run yet, so the flow is still pending; ending it reports USER_CANCELED
    // (1) at once.
    assertTrue(UnityBridge.ensureFinishPausedPurchase());
    assertEquals(Arrays.asList("purchase 1"), reports);
    // Nothing is pending any more, so a second call returns false and reports nothing.
    assertFalse(UnityBridge.ensureFinishPausedPurchase());

    UnityBridge.dispose();
    reports.clear();
    // After dispose both calls find no client, and reports stay empty even once the looper has
    // run.
    UnityBridge.queryPurchases();
    UnityBridge.purchase("chest", "profile", "user");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(new ArrayList<String>(), reports);
  }
}
