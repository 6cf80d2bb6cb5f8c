// Stand-in for the game's side of the native input plug-in: its native methods sit in
// stubs/native/NativeInput.c, in the library that NativeInputJava loads.
package klab.nativeinput;

public class NativeInputGame
{
  /** The button flags that the game overrides. */
  public static native void setOverrideFlgs(int flgs);

  public static native boolean isRunning();

  /** The stocked touches, five values each: id, x, y, status, timestamp. */
  public static native double[] touches();

  /** The stocked device buttons, two values each: buttons, timestamp. */
  public static native double[] buttons();
}
