/*
 * Each message goes to android.util.Log at debug level, with no filtering here.
 */
package com.mellelia.jackpot;

/**
 * Debug log of the game's Java plug-ins, under one tag.
 */
public class Log
{
  private static final String TAG = "Jackpot";

  public static void d(String message)
  {
    android.util.Log.d(TAG, message);
  }
}
