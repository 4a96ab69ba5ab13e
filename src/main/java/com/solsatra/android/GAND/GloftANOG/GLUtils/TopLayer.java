package com.solsatra.android.GAND.GloftANOG.GLUtils;

import android.view.View;

public class TopLayer
{
  // Puts the view above the other children of its parent.
  public static void Present(View view)
  {
    view.bringToFront();
  }
}
