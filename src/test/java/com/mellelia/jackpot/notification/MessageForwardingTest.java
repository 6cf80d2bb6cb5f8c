/*
 * Launches the app's activity with extras shaped like a notification message and checks what ends
 * up in the message store file. The JobWorkItem shadow captures each intent that enqueueWork
 * schedules, and runJobs hands those intents straight to
 * MessageForwardingJobIntentService.onHandleWork. stored() parses the file named by
 * MessageWriter.FILE_NAME.
 */
package com.mellelia.jackpot.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.mellelia.utapri.shininglive.global.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageForwardingTest.WorkKeepingJobWorkItem.class)
public class MessageForwardingTest
{
  /** Robolectric's JobScheduler keeps the job but not its work: this keeps each work item's intent. */
  @Implements(JobWorkItem.class)
  public static class WorkKeepingJobWorkItem
  {
    /**
     * Shared by all work items; setUp and runJobs clear it, so intents never carry over between
     * tests or runs.
     */
    static final List<Intent> work = new ArrayList<>();

    @Implementation
    protected void __constructor__(Intent intent)
    {
      work.add(intent);
    }
  }

  /**
   * Deleted before each test, so when the file is absent, nothing was written.
   */
  private final File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), MessageWriter.FILE_NAME);

  @Before
  public void setUp()
  {
    WorkKeepingJobWorkItem.work.clear();
    store.delete();
  }

  /** The scheduler's part: the service handles each enqueued work item. */
  private void runJobs()
  {
    // A service created by Robolectric, whose onHandleWork is then called directly for each
    // captured intent in enqueue order.
    MessageForwardingJobIntentService service = Robolectric.setupService(MessageForwardingJobIntentService.class);
    for (Intent intent : WorkKeepingJobWorkItem.work)
      service.onHandleWork(intent);
    // Cleared so that a second runJobs in the same test handles only newer intents.
    WorkKeepingJobWorkItem.work.clear();
  }

  private JSONObject stored() throws Exception
  {
    return new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"));
  }

  private static Bundle message(String from, String messageId)
  {
    Bundle extras = new Bundle();
    extras.putString("from", from);
    // The id goes in as google.message_id and is expected back as message_id; reward is expected
    // under data.
    extras.putString("google.message_id", messageId);
    extras.putString("reward", "gems");
    return extras;
  }

  @Test
  public void openedFromNotificationStoresTheMessage() throws Exception
  {
    // The message rides on the launch intent itself, so it is forwarded when the activity is
    // created.
    Host.launch(message("sender-1", "id-1"));
    runJobs();

    JSONObject stored = stored();
    assertEquals("sender-1", stored.getString("from"));
    assertEquals("id-1", stored.getString("message_id"));
    assertEquals("gems", stored.getJSONObject("data").getString("reward"));
  }

  @Test
  public void messageWithoutSenderOrIdIsDroppedAndANewIntentIsForwarded() throws Exception
  {
    // A null sender on the launch intent, then a null id on a new intent: both are forwarded but
    // neither is written.
    ActivityController<?> controller = Host.launch(message(null, "id-2"));
    controller.newIntent(new Intent().putExtras(message("sender-3", null)));
    runJobs();
    assertFalse(store.exists());

    // A complete message that follows dropped ones is still written.
    controller.newIntent(new Intent().putExtras(message("sender-4", "id-4")));
    runJobs();
    assertEquals("id-4", stored().getString("message_id"));
  }
}
