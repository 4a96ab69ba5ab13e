/*
 * Static access to the game activity and the application context. MainActivity.onCreate stores the
 * activity through setActivity, and getActivity and runOnUiThread read it, so both need that call
 * to have run first.
 */
package com.solsatra.android.GAND.GloftANOG.GLUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.solsatra.android.GAND.GloftANOG.FrameworkApplication;

public class SUtils
{
  private static Activity activity;

  public static void setActivity(Activity gameActivity)
  {
    activity = gameActivity;
  }

  public static Activity getActivity()
  {
    return activity;
  }

  public static void runOnUiThread(Runnable runnable)
  {
    activity.runOnUiThread(runnable);
  }

  public static Context getApplicationContext()
  {
    // The context comes from FrameworkApplication, whose getContext throws
    // FrameworkContextException when it has none stored, as AppStartTest shows.
    return FrameworkApplication.getContext();
  }

  // The versionName of the installed game, "" when the package can't be read.
  public static String getVersionInstalled()
  {
    Context context = getApplicationContext();
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "";
    }
  }
}
