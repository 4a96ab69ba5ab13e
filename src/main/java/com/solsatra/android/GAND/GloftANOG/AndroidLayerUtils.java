/*
 * Connects the plugin lifecycle to native code and offers a blocking alert dialog, a visibility
 * check and a device-region lookup. On init, the activity is handed to the native SetActivity. The
 * shared alertDialog field is set when a dialog is shown and cleared when its button is clicked,
 * which is what IsAlertVisible reports.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.GAND.GloftANOG.GLUtils.Device;
import com.solsatra.android.GAND.GloftANOG.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftANOG.PackageUtils.PluginSystem;

public class AndroidLayerUtils
  implements PluginSystem.PluginLifecycle
{
  /**
   * Written on the UI thread; it is non-null from the moment the dialog is shown until its button
   * is clicked.
   */
  private static AlertDialog alertDialog = null;

  private static native void SetActivity(Activity activity);

  public static boolean IsAlertVisible()
  {
    return alertDialog != null;
  }

  // Shows the dialog on the UI thread and blocks the caller until it has been shown.
  public static void ShowAlert(final String title, final String message, final String buttonText)
  {
    final Runnable showTask = new Runnable()
    {
      @Override
      public void run()
      {
        // The dialog is not cancelable, so only the button click resets the field to null.
        alertDialog = new AlertDialog.Builder(SUtils.getActivity()).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            alertDialog = null;
          }
        }).show();
        // Here this is the Runnable itself, the same object the caller waits on, so the lock and
        // the notify match.
        synchronized (this)
        {
          notify();
        }
      }
    };
    // The caller takes the lock before posting, so the UI thread cannot notify before wait starts;
    // wait then releases the lock.
    synchronized (showTask)
    {
      SUtils.runOnUiThread(showTask);
      try
      {
        // An interrupt ends the wait, and the method returns without further signal.
        showTask.wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  @Override
  public void onPluginInit(Activity activity, ViewGroup container)
  {
    SetActivity(activity);
  }

  public static String GetDeviceRegion()
  {
    return Device.retrieveDeviceRegion();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // No activity results are handled here, so false is returned for every request.
    return false;
  }

  /**
   * The remaining lifecycle callbacks do nothing.
   */
  @Override
  public void onPluginDestroy()
  {
  }

  @Override
  public void onPluginPause()
  {
  }

  @Override
  public void onPluginResume()
  {
  }

  @Override
  public void onPluginStart()
  {
  }
}
