package com.solsatra.popupslib;

import android.app.Activity;
import android.widget.RelativeLayout;

public class PopUpsManager
{
	public enum ViewState
	{
		E_VS_UNDEFINED, E_VS_VISIBLE, E_VS_INVISIBLE;

		// The code reported to the native side.
		public int getValue()
		{
			return ordinal();
		}
	}

	public enum PopUpsError
	{
		E_SUCCESSFUL, E_UNDEFINED, E_FAILED_TO_CREATE_WEBVIEW;

		// The code reported to the native side.
		public int getValue()
		{
			return ordinal();
		}
	}

	private final Activity activity;
	private final RelativeLayout parentLayout;

	public PopUpsManager(Activity activity, RelativeLayout parentLayout)
	{
		this.activity = activity;
		this.parentLayout = parentLayout;
	}

	public Activity getActivity()
	{
		return activity;
	}

	// The game view that the popups are added to.
	public RelativeLayout getParentLayout()
	{
		return parentLayout;
	}
}
