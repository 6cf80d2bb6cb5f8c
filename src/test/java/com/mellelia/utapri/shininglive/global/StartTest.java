/*
 * Checks that the manifest's launch activity is MainActivity and that it becomes
 * UnityPlayer.currentActivity, the activity BillingService builds its client on and launches flows
 * from.
 */
package com.mellelia.utapri.shininglive.global;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void launchIntentOpensMainActivityAsTheEnginesActivity() throws Exception
  {
    Activity activity = Host.launch(null).get();

    assertTrue(activity instanceof MainActivity);
    assertSame(activity, UnityPlayer.currentActivity);
  }
}
