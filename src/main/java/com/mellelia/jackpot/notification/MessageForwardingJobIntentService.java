/*
 * Handles notification work delivered to a JobIntentService. Intents are filtered by their action,
 * a Firebase RemoteMessage is rebuilt from the extras, and the message is handed to a
 * MessageWriter.
 */
package com.mellelia.jackpot.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.mellelia.jackpot.Log;

/**
 * 通知受信をJob Intentのイベントとして処理をする
 */
public class MessageForwardingJobIntentService extends JobIntentService
{
  public static final String ACTION_MESSAGE_JOB_INTENT = "com.mellelia.jackpot.notification.intent.RECEIVE";

  @Override
  protected void onHandleWork(Intent intent)
  {
    // Uses the default writer; handleIntent is static and takes the writer as a parameter, so
    // another writer can be supplied without a service instance.
    handleIntent(this, intent, MessageWriter.defaultInstance());
  }

  /**
   * インテントからメッセージを取り出し、MessageWriter に書き出す
   */
  static void handleIntent(Context context, Intent intent, MessageWriter messageWriter)
  {
    Log.d("onHandleIntent " +
          (intent == null ? "null intent" :
           (intent.getAction() == null ? "(null)" : intent.getAction())));

    // Quietly ignores a null intent, a missing action, or any action other than
    // ACTION_MESSAGE_JOB_INTENT.
    if (intent == null ||
        intent.getAction() == null ||
        !intent.getAction().equals(ACTION_MESSAGE_JOB_INTENT))
    {
      return;
    }

    Bundle extras = intent.getExtras();
    Log.d("extras: " + ((extras != null) ? extras.toString() : "(null)"));

    if (extras == null)
    {
      return;
    }

    RemoteMessage messageData = new RemoteMessage(extras);
    Log.d("message: " + messageData.toString());

    // A message is written only when both the sender and the message ID are present; otherwise it
    // is dropped after logging.
    if (messageData.getFrom() != null && messageData.getMessageId() != null)
    {
      messageWriter.writeMessage(context, messageData, true, intent.getData());
    }
  }
}
