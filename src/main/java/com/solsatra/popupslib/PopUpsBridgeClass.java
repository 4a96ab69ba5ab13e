package com.solsatra.popupslib;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * The popups library's bridge to the native engine: the engine calls the view component it holds,
 * and the component reports back through the native methods.
 */
public class PopUpsBridgeClass
{
	private static final String TAG = "PopUpsLib";
	private static PopUpsViewComponent viewComponent;

	public static void InitBridgeLibrary(Activity activity, RelativeLayout gameView)
	{
		viewComponent = new PopUpsViewComponent(new PopUpsManager(activity, gameView));
	}

	public static PopUpsViewComponent GetViewComponent()
	{
		return viewComponent;
	}

	// level 1: info, 2: warning, 3: error
	public static void Log(int level, String message, String file, int line)
	{
		String text = message + " (" + file + ":" + line + ")";
		if (level == 3)
			android.util.Log.e(TAG, text);
		else if (level == 2)
			android.util.Log.w(TAG, text);
		else
			android.util.Log.i(TAG, text);
	}

	public static native void OnErrorMessage(int error);

	public static native void OnAssetTracking(String url);

	public static native void OnViewState(int state);

	public static native void OnJavaScriptEvaluation(String result, long callbackId);
}
