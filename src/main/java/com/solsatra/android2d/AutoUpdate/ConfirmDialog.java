package com.solsatra.android2d.AutoUpdate;

import android.app.Activity;
import android.app.AlertDialog;

// Asks the player, who pressed back during the download, whether to leave it.
public class ConfirmDialog extends AlertDialog {

	public ConfirmDialog(Activity activity) {
		super(activity);
	}
}
