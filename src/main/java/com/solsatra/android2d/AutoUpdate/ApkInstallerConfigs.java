package com.solsatra.android2d.AutoUpdate;

public class ApkInstallerConfigs {
	// The folder that the update is downloaded to, set by AutoUpdate.CheckVersionUpdateStatus.
	public static String downloadPath;

	// Set when the player leaves the download.
	public static boolean downloadCancelled = false;
}
