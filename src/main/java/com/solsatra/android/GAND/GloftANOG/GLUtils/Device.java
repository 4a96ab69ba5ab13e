package com.solsatra.android.GAND.GloftANOG.GLUtils;

import java.util.Locale;

public class Device
{
  // The country of the device's locale.
  public static String retrieveDeviceRegion()
  {
    return Locale.getDefault().getCountry();
  }
}
