package com.solsatra.android2d.AutoUpdate;

public class AutoUpdateConfigs {
	// Set to true if you want to download the update only via Wifi.
	public static boolean wifiOnly = false;

	// Set to true to count game launches before a mandatory update
	public static boolean launchCountingEnabled = false; 

	// Set the size of the downloading dialog's title font
	public static float downloadTitleFontSize = 0;
}
