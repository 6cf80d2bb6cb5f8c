// Stand-in for the message store of the engine's Firebase Messaging plug-in: each message is
// appended as one JSON line to files/firebase_messages.json, where the game's side reads it.
package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MessageWriter
{
  public static final String FILE_NAME = "firebase_messages.json";
  private static final MessageWriter DEFAULT_INSTANCE = new MessageWriter();

  public static MessageWriter defaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public synchronized void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri link)
  {
    try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))
    {
      JSONObject json = new JSONObject()
          .put("from", message.getFrom())
          .put("message_id", message.getMessageId())
          .put("data", new JSONObject(message.getData()))
          .put("notification_opened", notificationOpened)
          .put("link", link == null ? null : link.toString());
      writer.write(json + "\n");
    }
    catch (IOException | JSONException e)
    {
      throw new IllegalStateException("message not stored", e);
    }
  }
}
