/*
 * Holds a fixed list of plugins and forwards each lifecycle call of the game activity to them, in
 * the order given to the constructor. MainActivity creates it once in onCreate and calls
 * onPluginInit before the other callbacks. The activity and game view passed there are what each
 * plugin gets to work with.
 */
package com.solsatra.android.GAND.GloftANOG.PackageUtils;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

/**
 * Keeps the game's plugins and hands each lifecycle call of the game activity on to every one.
 */
public class PluginSystem
{
  public interface PluginLifecycle
  {
    void onPluginInit(Activity gameActivity, ViewGroup gameView);

    void onPluginStart();

    void onPluginResume();

    void onPluginPause();

    void onPluginDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Kept in varargs order. With no plugins, every call does nothing and onActivityResult returns
   * false.
   */
  private final PluginLifecycle[] plugins;

  public PluginSystem(PluginLifecycle... plugins)
  {
    this.plugins = plugins;
  }

  public void onPluginInit(Activity gameActivity, ViewGroup gameView)
  {
    for (PluginLifecycle plugin : plugins)
      plugin.onPluginInit(gameActivity, gameView);
  }

  public void onPluginStart()
  {
    for (PluginLifecycle plugin : plugins)
      plugin.onPluginStart();
  }

  public void onPluginResume()
  {
    for (PluginLifecycle plugin : plugins)
      plugin.onPluginResume();
  }

  public void onPluginPause()
  {
    for (PluginLifecycle plugin : plugins)
      plugin.onPluginPause();
  }

  public void onPluginDestroy()
  {
    for (PluginLifecycle plugin : plugins)
      plugin.onPluginDestroy();
  }

  // Stops at the first plugin that processes the result.
  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // With plugins A then B, if A returns true, B is never asked and MainActivity skips its own
    // handling.
    for (PluginLifecycle plugin : plugins)
      if (plugin.onActivityResult(requestCode, resultCode, data))
        return true;
    return false;
  }
}
