/*
 * Stand-in for the publisher's wrapper library, which no registry serves: exit ends the game by
 * ending the app's process.
 */
package com.buongiorno.wrapper.util;

import android.os.Process;

public class Utils
{
  public static void exit(int code)
  {
    Process.killProcess(Process.myPid());
  }
}
