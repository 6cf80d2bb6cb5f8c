/*
 * Runs the input layer end to end on the launched activity. NativeInputInitialize adds a
 * NativeInputJava view to the content view; touches dispatched to that view appear in
 * NativeInputGame.touches(), and volume changes seen through the settings observer appear in
 * buttons(). The test also expects touches to reach a sibling view beneath it and, with override
 * flags set, a volume press to be taken back. The looper is idled after initialize, finalize and
 * each volume press, because their effects only show after it runs.
 */
package com.mellelia.nativeinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewGroup;

import com.mellelia.utapri.shininglive.global.Host;

import klab.nativeinput.NativeInputGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInputTest
{
  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static PointerCoords at(float x, float y)
  {
    PointerCoords coords = new PointerCoords();
    coords.x = x;
    coords.y = y;
    return coords;
  }

  /** Raises the music volume by one step, as a volume button does, and lets the observer see it. */
  private static void pressVolumeUp(Activity activity, AudioManager audio)
  {
    // The flags argument is 0, so only the stored volume changes and the settings observer is left
    // to notice it.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
    activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[AudioManager.STREAM_MUSIC]), null);
    idle();
  }

  @Test
  public void touchesAndVolumeButtonsReachTheGameUntilFinalized() throws Exception
  {
    Activity activity = Host.launch(null).get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    final List<MotionEvent> siblingEvents = new ArrayList<>();
    content.addView(new View(activity)
    {
      @Override
      public boolean onTouchEvent(MotionEvent event)
      {
        // add always returns true, so the sibling claims every event it receives.
        return siblingEvents.add(event);
      }
    });

    NativeInputJava.NativeInputInitialize();
    idle();
    NativeInputJava view = NativeInputJava.getInstance();
    assertSame(content, view.getParent());
    assertTrue(NativeInputGame.isRunning());
    // A height above 100 keeps the flipped y values in the asserts below positive.
    assertTrue(view.getHeight() > 100);

    MotionEvent down = MotionEvent.obtain(0, 2500, MotionEvent.ACTION_DOWN, 10, 100, 0);
    assertTrue(view.dispatchTouchEvent(down));
    // Each touch is five values: pointer id, x, height minus y, a phase (0 here, 1 for the move
    // below) and the event time in seconds, so 2500 ms gives 2.5.
    assertArrayEquals(new double[] {0, 10, view.getHeight() - 100, 0, 2.5}, NativeInputGame.touches(), 1e-3);
    // The very same down event object is the first event the sibling received.
    assertEquals(Integer.valueOf(0), Integer.valueOf(siblingEvents.indexOf(down)));

    // Two pointers, ids 0 and 1, at (20, 200) and (30, 300), with event time 3000 ms.
    MotionEvent move = MotionEvent.obtain(0, 3000, MotionEvent.ACTION_MOVE, 2, new int[] {0, 1},
        new PointerCoords[] {at(20, 200), at(30, 300)}, 0, 1, 1, 0, 0, 0, 0);
    view.dispatchTouchEvent(move);
    double[] touches = NativeInputGame.touches();
    // The down's five values remain at indexes 0 to 4, so the move's two touches sit at 5 to 14,
    // each with phase 1 and time 3.
    assertArrayEquals(new double[] {0, 20, view.getHeight() - 200, 1, 3, 1, 30, view.getHeight() - 300, 1, 3},
        Arrays.copyOfRange(touches, 5, 15), 1e-3);

    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    pressVolumeUp(activity, audio);
    // One press up makes buttons()[0] equal 2, and the volume keeps its new value.
    assertEquals(2, NativeInputGame.buttons()[0], 0);
    assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    // With flags 2 | 4 set, the second press is taken back, so the volume still reads volume + 1;
    // flags go back to 0 once it has been seen.
    NativeInputGame.setOverrideFlgs(2 | 4);
    pressVolumeUp(activity, audio);
    NativeInputGame.setOverrideFlgs(0);
    // buttons() then holds four values.
    assertEquals(4, NativeInputGame.buttons().length);
    assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    // Finalize also takes effect only after the looper runs, hence the idle before the asserts.
    NativeInputJava.NativeInputFinalize();
    idle();
    assertNull(view.getParent());
    assertEquals(0, NativeInputGame.touches().length);
    assertFalse(NativeInputGame.isRunning());
  }
}
