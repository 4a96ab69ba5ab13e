package com.solsatra.popupslib;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftANOG.PackageUtils.PluginSystem.PluginLifecycle;

public class PopupslibPlugin implements PluginLifecycle{
    // Called when plugin activity is started
    @Override
    public void onPluginStart()
    {
    }
    
    // Called when plugin activity is destroyed
    @Override
    public void onPluginDestroy()
    {
    }

    // Called when plugin activity is resumed
    @Override
    public void onPluginResume()
    {
    }

    // Called when plugin activity is paused
    @Override
    public void onPluginPause()
    {
    }

    // Called when plugin is initialized with GameActivity context and GameView
    @Override
    public void onPluginInit(Activity gameActivity, ViewGroup gameView) {
        // The game view must be a RelativeLayout, or this cast throws ClassCastException. The
        // popups library attaches its views to it.
        PopUpsBridgeClass.InitBridgeLibrary(gameActivity, (RelativeLayout) gameView);
    }

    // Called with an activity result, return true if the result is processed by plugin
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false: this plugin never consumes activity results.
        return false;
    }
}
