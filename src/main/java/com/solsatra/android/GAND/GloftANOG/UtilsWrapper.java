/*
 * Static store of process-wide game state read by the permission screen and the auto-updater: the
 * context set by MainActivity, permission levels and grant flags, and typed access to named
 * SharedPreferences files. Every context-based method reads the static context, so
 * MainActivity.onCreate must have called setContext before any of them.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

public class UtilsWrapper
{
  /**
   * Set by MainActivity.onCreate. While it is false, GamePermission restarts MainActivity rather
   * than asking for permissions, as GamePermissionTest checks.
   */
  public static boolean appInitialized = false;
  /**
   * When true, the permission dialogs show one general text instead of a paragraph per permission.
   */
  public static boolean useGenericPermissionMessage = false;

  // 0: not asked, 1: optional, 2: required
  public static int phoneStatePermissionLevel = 1;
  /**
   * Same 0/1/2 scale as above. GamePermissionTest shows that level 2 turns refusals into the
   * required-permissions dialog, with result codes 0 or -2 instead of 1 or -1.
   */
  public static int storagePermissionLevel = 1;
  public static int locationPermissionLevel = 1;
  public static int smsPermissionLevel = 1;
  public static int accountsPermissionLevel = 1;
  public static int cameraPermissionLevel = 1;

  /**
   * Written by GamePermission from the request result; for example, a CAMERA grant sets
   * cameraGranted.
   */
  public static boolean phoneStateGranted = false;
  public static boolean writeStorageGranted = false;
  public static boolean readStorageGranted = false;
  public static boolean locationGranted = false;
  public static boolean sendSmsGranted = false;
  public static boolean readSmsGranted = false;
  public static boolean receiveSmsGranted = false;
  public static boolean accountsGranted = false;
  public static boolean cameraGranted = false;

  private static Context context;

  public static Context getContext()
  {
    return context;
  }

  public static void setContext(Context newContext)
  {
    context = newContext;
  }

  /**
   * Each prefsName is its own private preferences file. GamePermissionTest uses permission names
   * and the package name as such names.
   */
  private static SharedPreferences getPreferences(String prefsName)
  {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  public static int getPreferenceInt(String key, int defaultValue, String prefsName)
  {
    return getPreferences(prefsName).getInt(key, defaultValue);
  }

  public static String getPreferenceString(String key, String defaultValue, String prefsName)
  {
    return getPreferences(prefsName).getString(key, defaultValue);
  }

  public static boolean getPreferenceBoolean(String key, boolean defaultValue, String prefsName)
  {
    return getPreferences(prefsName).getBoolean(key, defaultValue);
  }

  public static void setPreference(String key, int value, String prefsName)
  {
    // apply() makes the value visible to the next getPreference at once and writes it to disk in
    // the background.
    getPreferences(prefsName).edit().putInt(key, value).apply();
  }

  public static void setPreference(String key, String value, String prefsName)
  {
    getPreferences(prefsName).edit().putString(key, value).apply();
  }

  public static void setPreference(String key, boolean value, String prefsName)
  {
    getPreferences(prefsName).edit().putBoolean(key, value).apply();
  }

  public static String getDeviceLanguage()
  {
    return Locale.getDefault().getLanguage();
  }

  public static String getDeviceCountry()
  {
    return Locale.getDefault().getCountry();
  }

  // The game's properties are the <meta-data> of the manifest's application; null when one is missing.
  public static String getAppProperty(String name)
  {
    try
    {
      // AutoUpdateTest reads the update URL template here under the name URL-UPDATE.
      return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return null;
    }
  }

  public static String getSerialKey()
  {
    // AutoUpdateTest sets this value through Settings.Secure before the update checks run.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
