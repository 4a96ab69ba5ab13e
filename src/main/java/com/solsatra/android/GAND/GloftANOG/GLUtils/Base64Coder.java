package com.solsatra.android.GAND.GloftANOG.GLUtils;

import android.util.Base64;

public class Base64Coder
{
  // Line breaks in the text are skipped.
  public static byte[] decodeLines(String text)
  {
    return Base64.decode(text, Base64.DEFAULT);
  }

  public static char[] encode(byte[] data)
  {
    return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
  }
}
