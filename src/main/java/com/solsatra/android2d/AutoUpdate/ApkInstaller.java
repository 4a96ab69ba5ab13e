/*
 * Downloads an update package over HTTP into ApkInstallerConfigs.downloadPath while a
 * DownloadingDialog shows progress, then opens the file with the system package installer.
 * download blocks its calling thread with network reads and sleeps, so it runs off the UI thread,
 * and every dialog change is posted to the activity's UI thread. The static paused and
 * stopDownload flags, together with ApkInstallerConfigs.downloadCancelled, are the controls the
 * dialog side sets to hold or end the loop.
 */
package com.solsatra.android2d.AutoUpdate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ApkInstaller {

	// The game's language, set by AutoUpdate.SetGameLanguage.
	public static String language;
	public static boolean paused = false;
	public static boolean stopDownload = false;

	public interface InstallListener {
		void onDownloadFinished();

		void onCloseGame(String filePath);
	}

	private final Activity activity;
	private final boolean showTitle;
	private DownloadingDialog dialog;

	public ApkInstaller(Activity activity, boolean showTitle) {
		this.activity = activity;
		this.showTitle = showTitle;
	}

	// Downloads the update on the caller's thread, with its progress in a DownloadingDialog, and hands the
	// file to the package installer.
	public void download(String url, final InstallListener listener) {
		// Cleared first so that a stop or pause left over from an earlier download does not end or
		// hold this one at once.
		paused = false;
		stopDownload = false;
		ApkInstallerConfigs.downloadCancelled = false;
		// The dialog is built by a posted task, and the progress tasks below are posted after it
		// to the same thread, so dialog is set before any of them runs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new DownloadingDialog(activity, showTitle);
				dialog.show();
			}
		});

		final File file = new File(ApkInstallerConfigs.downloadPath, AutoUpdate.downloadFileName());
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The first update takes the maximum from Content-Length: for a 50000-byte update the
			// bar runs 0..50000. A length of -1 (unknown) leaves the maximum unchanged.
			showProgress(connection.getContentLength(), 0);

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int done = 0;
				int count;
				// A stop is seen between chunks of up to 8192 bytes, after a read that is blocked
				// waiting for data returns.
				while (!isStopped() && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
					done += count;
					showProgress(-1, done);
					while (paused && !isStopped())
						Thread.sleep(100);
				}
			} finally {
				out.close();
				in.close();
			}
			if (isStopped()) {
				file.delete();
				return;
			}

			// Reached only when the download was not stopped. The dialog closes, the installer
			// opens the file in a new task, and the listener gets onDownloadFinished and then
			// onCloseGame with the path.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					listener.onDownloadFinished();
					listener.onCloseGame(file.getPath());
				}
			});
		} catch (Exception e) {
			AutoUpdate.log(e);
			file.delete();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	private static boolean isStopped() {
		return stopDownload || ApkInstallerConfigs.downloadCancelled;
	}

	// A negative maximum leaves the dialog's maximum as it is.
	private void showProgress(final int max, final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (max >= 0)
					dialog.setMaxProgress(max);
				dialog.setProgress(progress, progress);
			}
		});
	}

	// Applies the game's language to the resources that the downloading dialog reads its strings from.
	public static void setLanguageAutoUpdate() {
		// Without a game language, the resources keep the device locale.
		if (language == null)
			return;
		Resources resources = AutoUpdate.getActivity().getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(new Locale(language.toLowerCase()));
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
