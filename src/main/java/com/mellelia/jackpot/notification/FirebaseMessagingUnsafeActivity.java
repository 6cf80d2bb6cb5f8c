/*
 * Forwards the intent that creates the activity and every later intent delivered to it, so a
 * notification tap is handled whether or not the activity already exists. The forwarding itself is
 * only enqueued; JobIntentService runs onHandleWork on a background thread, not on the UI thread.
 */
package com.mellelia.jackpot.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The engine's activity, which may be opened from a notification: the extras and data of each
 * intent it gets go as a job to MessageForwardingJobIntentService, whose checks decide what is
 * written.
 */
public class FirebaseMessagingUnsafeActivity extends UnityPlayerActivity
{
  /**
   * JobIntentService requires all work enqueued for the same service class to use one fixed job
   * ID.
   */
  private static final int JOB_ID = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    forwardMessage(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    forwardMessage(intent);
  }

  private void forwardMessage(Intent intent)
  {
    // Copies the data URI and all extras, while the action is replaced by the one the service
    // expects.
    Intent message = new Intent(this, MessageForwardingJobIntentService.class)
        .setAction(MessageForwardingJobIntentService.ACTION_MESSAGE_JOB_INTENT)
        .setData(intent.getData())
        .putExtras(intent);
    JobIntentService.enqueueWork(this, MessageForwardingJobIntentService.class, JOB_ID, message);
  }
}
