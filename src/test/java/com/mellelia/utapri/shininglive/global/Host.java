/*
 * launch is the tests' shared entry point: it asks the PackageManager for the package's launch
 * intent, adds any extras, loads the activity class the intent names and takes it through setup().
 */
package com.mellelia.utapri.shininglive.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's part under Robolectric: opens the activity of the manifest's launch intent.
 * Run alone, it starts the app: mvn test -Dtest=Host
 */
@RunWith(RobolectricTestRunner.class)
public class Host
{
  public static ActivityController<? extends Activity> launch(Bundle extras) throws ClassNotFoundException
  {
    Context context = RuntimeEnvironment.getApplication();
    // Null if the manifest declares no launcher activity, in which case putExtras or getComponent
    // fails.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (extras != null)
      intent.putExtras(extras);
    Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start and resume, so the activity is resumed when it is returned.
    return Robolectric.buildActivity(activity, intent).setup();
  }

  @Test
  public void start() throws ClassNotFoundException
  {
    System.out.println("Started " + launch(null).get());
  }
}
