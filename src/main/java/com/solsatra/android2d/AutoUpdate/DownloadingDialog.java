/*
 * Shows ApkInstaller's download progress in a dialog and lets the user pause, resume or abandon
 * it. onCreate inflates loading_view and binds the views, and setMaxProgress and setProgress
 * update them once bound; show, dismiss and cancel keep AutoUpdate.downloading in step. Back opens
 * a ConfirmDialog and pauses the installer. Static flags shared with that dialog's listeners
 * decide when a later back press closes it. Abandoning while the status is 2, 3 or 5 exits the
 * app.
 */
package com.solsatra.android2d.AutoUpdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.buongiorno.sharedatalib.R;
import com.buongiorno.wrapper.util.Utils;

public class DownloadingDialog extends Dialog {

	private ImageView topIcon = null;
	private ImageView bottomIcon = null;

	private LinearLayout topLayout = null;
	private LinearLayout bottomLayout = null;

	private ProgressBar progressBar = null;
	private TextView titleText = null;
	private TextView messageText = null;
	private TextView sizeText = null;

	/**
	 * dialogOpen stops a second confirm from opening; backPressPending lets the first back event
	 * that reaches the confirm dialog pass without closing it; keyDelay is in milliseconds.
	 */
	public static boolean dialogOpen = false;
	public static boolean backPressPending = false;
	public static long lastKeyTime = 0;
	public static long keyDelay = 1000;

	private int maxProgress = 0;
	private int progress = 0;
	/**
	 * Static, so each new dialog's constructor sets this flag for every instance.
	 */
	private static boolean showAppTitle;

	private Activity activity;
	/**
	 * Self-reference set in onCreate and cleared by the exit button after dismissing.
	 */
	DownloadingDialog dialog = null;

	public DownloadingDialog(Activity context, boolean showTitle) {
		super(context);
		this.activity = context;
		showAppTitle = showTitle;
	}

	public void applyTitle() {
		if (showAppTitle) {
			String str = activity.getResources().getString(R.string.app_name);
			// A size of 0 keeps the layout's own text size.
			if (AutoUpdateConfigs.downloadTitleFontSize != 0)
				this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AutoUpdateConfigs.downloadTitleFontSize);
			this.titleText.setText(Html.fromHtml("<b>" + str + "</b>"));
			// Replaces the loader_logo image that onCreate set.
			this.topIcon.setImageResource(R.drawable.loader_logo0);
			this.bottomIcon.setImageResource(R.drawable.el);
		}
	}

	public void setMaxProgress(int max) {
		this.maxProgress = max;
		if (this.progressBar != null)
			this.progressBar.setMax(max);
	}

	public void setProgress(int progress, int downloadedBytes) {
		this.progress = progress;
		if (this.progressBar != null)
			this.progressBar.setProgress(this.progress);
		if (this.sizeText != null)
			this.sizeText.setText(downloadedBytes / 1024 + " kB");
	}

	public void cancel() {
		super.cancel();
		AutoUpdate.downloading = false;
	}

	public void dismiss() {
		super.dismiss();
		AutoUpdate.downloading = false;
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		dialog = this;

		// Must come before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.loading_view);

		this.topLayout = findViewById(R.id.icons_top);
		this.bottomLayout = findViewById(R.id.icons_bottom);

		this.topIcon = findViewById(R.id.loader_top_icon);
		if (showAppTitle)
			this.topIcon.setImageResource(R.drawable.loader_logo);
		this.bottomIcon = findViewById(R.id.loader_bot_icon);
		if (showAppTitle)
			this.bottomIcon.setImageResource(R.drawable.el);

		this.titleText = findViewById(R.id.LoadingTextTitle);
		this.titleText.setSelected(true);
		this.messageText = findViewById(R.id.LoadingText);
		this.progressBar = findViewById(R.id.ProgressBar);
		this.sizeText = findViewById(R.id.ProgressText);

		applyTitle();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			ApkInstaller.paused = true;
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With no confirm open, this toggle is overridden by the forced pause below.
			ApkInstaller.paused = !ApkInstaller.paused;
			backPressPending = true;

			if (!dialogOpen) {
				lastKeyTime = System.currentTimeMillis();
				ApkInstaller.paused = true;
				dialogOpen = true;

				ConfirmDialog confirmDialog = new ConfirmDialog(this.activity);
				String value = "";
				if ((AutoUpdate.GetStatus() == 2) || (AutoUpdate.GetStatus() == 5) || (AutoUpdate.GetStatus() == 3))
					value = activity.getResources().getString(R.string.ANOG_AUTOUPDATE_EXIT);
				else
					value = activity.getResources().getString(R.string.ANOG_AUTOUPDATE_CANCEL_DOWNLOAD);
				confirmDialog.setTitle(value);
				confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// A back press within keyDelay of opening the confirm is ignored.
							if (System.currentTimeMillis() - lastKeyTime < keyDelay)
								return false;
							// The first back that reaches the confirm only clears the pending
							// flag; the next one closes it and flips the pause back.
							if (backPressPending == false) {
								ApkInstaller.paused = !ApkInstaller.paused;
								dialogOpen = false;
								dialog.cancel();
							} else
								backPressPending = false;
						}
						return false;
					}
				});

				confirmDialog.setCancelable(false);
				confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialogOpen = false;
					}
				});

				confirmDialog.setButton3(activity.getResources().getString(R.string.ANOG_AUTOUPDATE_EXIT_BTN), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Sets both stop flags and clears the pause together.
						ApkInstaller.stopDownload = true;
						ApkInstallerConfigs.downloadCancelled = true;
						ApkInstaller.paused = false;

						// Dismissing resets AutoUpdate.downloading through dismiss().
						DownloadingDialog.this.dialog.dismiss();
						DownloadingDialog.this.dialog = null;
						dialogOpen = false;

						// Forced updates close the game
						if ((AutoUpdate.GetStatus() == 2) || (AutoUpdate.GetStatus() == 5) || (AutoUpdate.GetStatus() == 3)) {
							dialog.cancel();
							Utils.exit(0);
						}
					}
				});

				confirmDialog.setButton2(activity.getResources().getString(R.string.ANOG_AUTOUPDATE_BACK_DOWNLOAD), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Flips the pause set when the confirm opened.
						ApkInstaller.paused = !ApkInstaller.paused;

						dialogOpen = false;
						dialog.cancel();
					}
				});

				confirmDialog.show();
			}
			return false;
		}

		// Every key other than Home and Back is consumed.
		return true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus, for example to the confirm dialog, pauses the download, and regaining it
		// resumes; the language is also reapplied on each change.
		ApkInstaller.paused = !hasFocus;
		super.onWindowFocusChanged(hasFocus);

		ApkInstaller.setLanguageAutoUpdate();
	}

	public void show() {
		super.show();
		AutoUpdate.downloading = true;
	}
}
