/*
 * Starts the game. onCreate publishes the activity to the static holders (its own field, SUtils,
 * UtilsWrapper, AutoUpdate) and marks the app initialized. It then sets an empty RelativeLayout as
 * the content view and hands it, with the activity, to a PluginSystem. Each later lifecycle
 * callback goes to that same PluginSystem: onStart and onResume after super, onPause and onDestroy
 * before super.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftANOG.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftANOG.PackageUtils.PluginSystem;
import com.solsatra.android2d.AutoUpdate.AutoUpdate;
import com.solsatra.popupslib.PopupslibPlugin;

/**
 * The game's activity: its game view is where the native engine draws and the plugins add their views.
 */
public class MainActivity extends Activity
{
  private static Activity activityContext;
  private PluginSystem pluginSystem;

  public static Activity getActivityContext()
  {
    return activityContext;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activityContext = this;
    SUtils.setActivity(this);
    UtilsWrapper.setContext(this);
    // GamePermissionTest shows that while this flag is false, the permission screen restarts
    // MainActivity instead of asking, so it must be set here before any permission request.
    UtilsWrapper.appInitialized = true;
    AutoUpdate.setActivity(this);
    AutoUpdate.setContext(this);

    RelativeLayout gameView = new RelativeLayout(this);
    setContentView(gameView);

    // The plugins receive every callback in this order, AndroidLayerUtils first.
    pluginSystem = new PluginSystem(new AndroidLayerUtils(), new PopupslibPlugin());
    pluginSystem.onPluginInit(this, gameView);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    pluginSystem.onPluginStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    pluginSystem.onPluginResume();
  }

  @Override
  protected void onPause()
  {
    pluginSystem.onPluginPause();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    pluginSystem.onPluginDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The platform's default handling runs only when no plugin claims the result.
    if (!pluginSystem.onActivityResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }
}
