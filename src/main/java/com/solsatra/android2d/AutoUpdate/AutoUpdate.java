/*
 * Checks a server for a newer build of the installed app and stores the result in "AUTOUPDATE"
 * preferences, keyed by the installed version. CheckVersionUpdateStatus deletes any leftover
 * download and bumps the launch counter. It then uses a background thread to fill a URL template
 * with device and carrier values, post it, and turn the reply into a status and a link, saving
 * both before raising checkDone. GetStatus reads that saved status back, and StartUpdateGame
 * passes the given or saved link to ApkInstaller, whose listener exits or finishes the activity
 * depending on the status. Context and activity live in static fields shared by every call.
 */
package com.solsatra.android2d.AutoUpdate;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.buongiorno.sharedatalib.R;
import com.buongiorno.wrapper.util.Utils;
import com.solsatra.android.GAND.GloftANOG.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftANOG.MainActivity;
import com.solsatra.android.GAND.GloftANOG.UtilsWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class AutoUpdate {

	/**
	 * Set true when the downloading dialog shows, and false when it is dismissed or cancelled or
	 * the download finishes.
	 */
	public static boolean downloading = false;

	private static Context context;
	private static Activity activity;
	/**
	 * Last status computed by the check thread; -1 means no link, or Wi-Fi was required but
	 * absent. setStatusUpdate stores any negative value as 0.
	 */
	private static int updateStatus = -6;
	private static String downloadLink = "";

	/**
	 * Carrier and SIM values cached by InitDeviceValues; each is read from TelephonyManager only
	 * while it is still null.
	 */
	private static String networkOperator;
	private static String networkOperatorName;
	private static String simOperator;
	private static String simOperatorName;
	private static String networkCountryIso;
	private static String simCountryIso;

	private static boolean networkRoaming;

	/**
	 * Volatile because the check thread writes it while other threads poll it through
	 * GetCheckVersionUpdateStatus.
	 */
	public static volatile boolean checkDone = false;
	public static int gameLaunches = 0;
	/**
	 * Keeps updateLaunchCounter from adding more than one launch per process, however many checks
	 * run.
	 */
	public static boolean launchCounted = false;

	/**
	 * Starts at 0 so the first check always passes the 20-second guard.
	 */
	private static long lastCheckTime = 0;

	/**
	 * Fills the UtilsWrapper context from the one given to setContext, but only when none is set
	 * yet.
	 */
	public AutoUpdate() {
		if (UtilsWrapper.getContext() == null) {
			UtilsWrapper.setContext(AutoUpdate.context);
		}
	}

	public static void CheckVersionUpdateStatus() {
		CheckVersionUpdateStatus(UtilsWrapper.getAppProperty("URL-UPDATE"));
	}

	// The name that the update is downloaded under (ApkInstaller) and cleared under (CheckVersionUpdateStatus).
	static String downloadFileName() {
		// Example: app_name "My Game!" becomes "MyGame!.apk", then "MyGame_.apk", then
		// "MyGame_.bin".
		String appName = getActivity().getString(R.string.app_name).replaceAll(" ", "");
		return (appName + ".apk").replaceAll("[^a-zA-Z0-9.-]", "_").replaceAll(".apk", ".bin");
	}

	public static void CheckVersionUpdateStatus(String urlTemplate) {

		String fileName = downloadFileName();

		// Without an "sdCard" location, a fixed path is used, and the package's files/download
		// folder is appended to it.
		File sdCard = ExternalStorage.getAllStorageLocations().get("sdCard");
		ApkInstallerConfigs.downloadPath = sdCard != null ? sdCard.getPath() : "/storage/sdcard0";
		ApkInstallerConfigs.downloadPath = ApkInstallerConfigs.downloadPath + "/Android/data/" + SUtils.getApplicationContext().getPackageName() + "/files/download/";

		// From API 23 on, the app's own external files dir replaces that path; this needs
		// UtilsWrapper to already hold a context.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			ApkInstallerConfigs.downloadPath = UtilsWrapper.getContext().getExternalFilesDir(null) + "/download/";

		// Removes a file left under this name by an earlier download before any new check.
		File filePath = new File(ApkInstallerConfigs.downloadPath + fileName);
		if (filePath.exists())
			filePath.delete();

		// The launch is counted before the throttle, so it is counted even when the check is
		// skipped.
		gameLaunches = UtilsWrapper.getPreferenceInt("PREFERENCE_KEY_GAME_LAUNCHES", 0, "AUTOUPDATE");
		updateLaunchCounter(gameLaunches);

		// Skip the check if the last one started less than 20 seconds ago
		if ((System.currentTimeMillis() - lastCheckTime) < 20000L)
			return;
		// Recorded before the thread starts, so a second call within 20 s returns even while the
		// first request is still running.
		lastCheckTime = System.currentTimeMillis();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String autoupdateResponse = "";
				try {
					String installedVersion = SUtils.getVersionInstalled();

					String url = urlTemplate.replace("SERIALKEY", UtilsWrapper.getSerialKey());

					InitDeviceValues();
					url = url.replace("NETWORK_COUNTRY_ISO", encodeValue(networkCountryIso));
					// NETWORK_OPERATOR_NAME is replaced before NETWORK_OPERATOR, and
					// SIM_OPERATOR_NAME before SIM_OPERATOR, because the shorter placeholder also
					// matches inside the longer one.
					url = url.replace("NETWORK_OPERATOR_NAME", encodeValue(networkOperatorName));
					url = url.replace("NETWORK_OPERATOR", encodeValue(networkOperator));
					url = url.replace("SIM_COUNTRY_ISO", encodeValue(simCountryIso));
					url = url.replace("SIM_OPERATOR_NAME", encodeValue(simOperatorName));
					url = url.replace("SIM_OPERATOR", encodeValue(simOperator));
					url = url.replace("IS_NETWORK_ROAMING", networkRoaming + "");
					// Device values were already encoded; this covers spaces in the template
					// itself.
					url = url.replaceAll(" ", "%20");

					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

					// A POST with no body; both timeouts are 15 s, and a timeout lands in the
					// SocketTimeoutException catch.
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.setRequestProperty("Charset", "UTF-8");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					connection.connect();
					int responseCode = connection.getResponseCode();
					// Any non-200 code leaves the reply "", which finds no version or "http" and
					// so ends with status -1 (stored as 0) and an empty link.
					if (responseCode == HttpURLConnection.HTTP_OK)
						autoupdateResponse = convertStreamToString(connection.getInputStream());
					connection.disconnect();

					String latestVersion = "";
					String versionAvailableTag = "[VERSION_AVAILABLE]=";
					String downloadUrlTag = "[DOWNLOAD_URL]";

					int versionAvailableIndex = autoupdateResponse.indexOf(versionAvailableTag) + versionAvailableTag.length();
					int endIndex = autoupdateResponse.indexOf(downloadUrlTag);

					if ((autoupdateResponse.indexOf(versionAvailableTag) > -1) && (endIndex >= versionAvailableIndex))
						latestVersion = autoupdateResponse.substring(versionAvailableIndex, endIndex);
					// Without a version tag the comparison is skipped, so a reply that holds only
					// a link counts as an update.
					if (autoupdateResponse.equals("0") || autoupdateResponse.contains("Error")
							|| ((!latestVersion.equals("")) && (compareVersions(latestVersion, installedVersion) <= 0))) {
						updateStatus = 0;// No Update available.
						downloadLink = "";
					} else {
						// The link is everything from the first "http" to the end of the reply.
						int index = autoupdateResponse.indexOf("http");
						if (index >= 0) {// Response contains a download link.
							downloadLink = autoupdateResponse.substring(index);
							if (AutoUpdateConfigs.wifiOnly == false) {
								// The level comes from the status already saved for this version
								// (0 if none), not from the reply.
								updateStatus = GetStatus();
							} else {// wifi only check
								if (IsConnectedWifi()) {// Wifi connected
									// On Wi-Fi the status is 1, raised to 2 when the saved status
									// is 3 or higher but not 4.
									updateStatus = 1;
									if ((GetStatus() >= 3) && (GetStatus() != 4))
										updateStatus = 2;
								} else { // When wifi is not connected
									updateStatus = -1;
									downloadLink = "";
								}
							}
						} else {// Response has no download link.
							updateStatus = -1;
							downloadLink = "";
						}
					}
					setStatusUpdate(updateStatus);
					// save download link in preferences
					saveDownloadLink(downloadLink);
					checkDone = true;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Also reached after a caught exception, so pollers see the check end even when it
				// failed.
				checkDone = true;
			}
		}).start();
	}

	// Compares versions part by part as numbers: below 0 when a is older than b. Of two parts, the
	// longer is the larger number; a missing part counts as "0".
	static int compareVersions(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			String partA = i < partsA.length ? partsA[i] : "0";
			String partB = i < partsB.length ? partsB[i] : "0";
			// Example: "1.10" against "1.9" compares "10" with "9"; the lengths differ (2 against
			// 1), so it returns 1.
			if (partA.length() != partB.length())
				return partA.length() - partB.length();
			if (partA.compareTo(partB) != 0)
				return partA.compareTo(partB);
		}
		return 0;
	}

	// A device value as it stands in the check's query, its spaces as "%20" like the template's.
	private static String encodeValue(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	public static boolean GetCheckVersionUpdateStatus() {
		return checkDone;
	}

	/**
	 * Statuses 1 and 4 survive only when launch counting is enabled and the saved launch count is
	 * 0; otherwise 0 is returned. Status 3 is always returned as is, and any other value is
	 * returned as saved.
	 */
	public static int GetStatus() {
		int status = 0;
		String installedVersion = SUtils.getVersionInstalled();
		int savedStatus = UtilsWrapper.getPreferenceInt("PREFERENCE_UPATE_STATUS_" + installedVersion, 0, "AUTOUPDATE");
		int launches;

		if (savedStatus == 3) {
			status = 3;
		} else {
			status = UtilsWrapper.getPreferenceInt("PREFERENCE_UPATE_STATUS_" + installedVersion, 0, "AUTOUPDATE");
			launches = UtilsWrapper.getPreferenceInt("PREFERENCE_KEY_GAME_LAUNCHES", 0, "AUTOUPDATE");

			if (AutoUpdateConfigs.launchCountingEnabled && ((status == 1) || (status == 4))) {
				if ((launches == 0) && (status == 1))
					status = 1;
				else if ((launches == 0) && (status == 4))
					status = 4;
				else
					status = 0;
			}
		}

		return status;
	}

	public static void Init() {
	}

	public static void InitDeviceValues() {
		TelephonyManager manager = (TelephonyManager) UtilsWrapper.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Replaces empty operator fields. SIM_STATE_READY, like any unlisted state, keeps
		// "SIM_ERROR_UNKNOWN".
		String simTypeStr = "SIM_ERROR_UNKNOWN";
		switch (manager.getSimState()) {
			case TelephonyManager.SIM_STATE_READY:
				break;

			case TelephonyManager.SIM_STATE_ABSENT:
				simTypeStr = "SIM_ABSENT";
				break;

			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				simTypeStr = "SIM_PUK_REQUIRED";
				break;

			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				simTypeStr = "SIM_PIN_REQUIRED";
				break;

		}

		if (networkOperator == null)
			networkOperator = manager.getNetworkOperator();
		if (networkOperator.trim().length() == 0) {
			networkOperator = simTypeStr;
		}

		if (networkOperatorName == null)
			networkOperatorName = manager.getNetworkOperatorName();
		if (networkOperatorName.trim().length() == 0) {
			networkOperatorName = simTypeStr;
		}

		if (simOperator == null)
			simOperator = manager.getSimOperator();
		if (simOperator.trim().length() == 0) {
			simOperator = simTypeStr;
		}

		if (simOperatorName == null)
			simOperatorName = manager.getSimOperatorName();
		if (simOperatorName.trim().length() == 0) {
			simOperatorName = simTypeStr;
		}

		// Country codes get no replacement, so an empty one goes into the URL as "".
		if (networkCountryIso == null)
			networkCountryIso = manager.getNetworkCountryIso();

		if (simCountryIso == null)
			simCountryIso = manager.getSimCountryIso();

		// Unlike the cached fields, roaming is read again on every call.
		networkRoaming = manager.isNetworkRoaming();
	}

	public static boolean IsConnectedWifi() {
		boolean isON = false;
		try {
			// Uses the context from setContext; any exception, including a missing context, yields
			// false.
			ConnectivityManager conn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn == null)
				return false;

			NetworkInfo nw = conn.getActiveNetworkInfo();

			if (nw == null)
				return false;

			if (nw.isConnected() && (nw.getType() == ConnectivityManager.TYPE_WIFI))
				isON = true;
		} catch (final Exception exception) {
			isON = false;
		}
		return isON;
	}


	public static boolean isDemoGame() {
		return getActivity().getIntent().hasExtra("IS_DEMO");
	}

	public static boolean isDownloading() {
		return downloading;
	}

	static boolean isInfoInvalid(String info) {
		// Treats null, empty, whitespace-only and the literal "null" alike.
		return (info == null) || (info.length() == 0) || info.equals("null") || (info.trim().length() == 0);
	}

	public static String LoadDownloadLink() {
		// The key includes the installed version, so a link saved before a version change is not
		// found; the result is "" when there is none.
		String value = UtilsWrapper.getPreferenceString("PREFERENCE_DOWNLOAD_LINK" + SUtils.getVersionInstalled(), null, "AUTOUPDATE");
		if (value == null)
			value = "";
		return value;
	}

	public static void ResetCheckVersionUpdateStatus() {
		checkDone = false;
	}

	public static int loadDownloadSize() {
		// Yields 0 if never saved, and -1 if saveDownloadSize failed or the server sent no length.
		return UtilsWrapper.getPreferenceInt("PREFERENCE_DOWNLOAD_SIZE", 0, "AUTOUPDATE");
	}

	public static void log(Object message) {
		if (message == null)
			Log.d("AUTO UPDATE", "can't Log.d o, is null");
		else if (message instanceof Exception)
			Log.d("AUTO UPDATE", message.toString(), (Exception) message);
		else
			Log.d("AUTO UPDATE", message.toString());
	}

	public static void SetGameLanguage(String language) {
		if (language.equalsIgnoreCase("CN"))
			language = "ZH";
		else if (language.equalsIgnoreCase("ES_LATAM"))
			language = "EC";

		ApkInstaller.language = language;
	}

	public static void SetStatus(int status) {
		if (UtilsWrapper.getContext() == null)
			UtilsWrapper.setContext(SUtils.getApplicationContext());
		// Stores the value as given, negatives included, unlike setStatusUpdate.
		UtilsWrapper.setPreference("PREFERENCE_UPATE_STATUS_" + SUtils.getVersionInstalled(), status, "AUTOUPDATE");
	}

	public static void saveDownloadLink(String link) {
		UtilsWrapper.setPreference("PREFERENCE_DOWNLOAD_LINK" + SUtils.getVersionInstalled(), link, "AUTOUPDATE");
	}

	/**
	 * Asks the download URL for its Content-Length, saving -1 when it is unknown or the request
	 * throws; the key does not depend on the version.
	 */
	public static void saveDownloadSize(String url) {
		int size = -1;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			connection.connect();
			size = connection.getContentLength();
			connection.disconnect();
		} catch (IOException e) {
		}
		UtilsWrapper.setPreference("PREFERENCE_DOWNLOAD_SIZE", size, "AUTOUPDATE");
	}

	public static void setContext(Context gameContext) {
		context = gameContext;
	}

	public static void setDownloadDialogTitleFontSize(float fontSize) {
		AutoUpdateConfigs.downloadTitleFontSize = fontSize;
	}

	public static void setStatusUpdate(int status) {
		String version = SUtils.getVersionInstalled();
		int statusValue = status;
		if (status < 0)
			statusValue = 0;
		UtilsWrapper.setPreference("PREFERENCE_UPATE_STATUS_" + version, statusValue, "AUTOUPDATE");
	}

	public static void StartUpdateGame(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkInstaller installer = new ApkInstaller(getActivity(), true);

				String link = url;
				// Falls back to the saved link when the argument is null, empty, "null" or blank,
				// then drops anything before the first "http".
				if (isInfoInvalid(link)) {
					link = LoadDownloadLink();
				}
				link = link.substring(link.indexOf("http"));

				installer.download(link, new ApkInstaller.InstallListener() {
					@Override
					public void onDownloadFinished() {
						AutoUpdate.downloading = false;
						// Statuses 2, 3 and 5 end the process once the download finishes.
						if ((GetStatus() == 2) || (GetStatus() == 3) || (GetStatus() == 5)) {
							Utils.exit(0);
						}
					}

					@Override
					public void onCloseGame(String filePath) {
						if ((GetStatus() == 2) || (GetStatus() == 3) || (GetStatus() == 5)) {
							// Below Android P the process exits; from P on only MainActivity is
							// finished. Other statuses finish just this activity.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
								Utils.exit(0);
							} else {
								MainActivity.getActivityContext().finish();
							}
						} else {
							getActivity().finish();
						}
						return;
					}
				});
			}
		}).start();
	}

	private static String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				// Lines are joined with no separator; after a read error the text read so far is
				// returned, and the stream is closed in every case.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	public static Activity getActivity() {
		// Caches the SUtils activity on first use when none was set.
		if (activity != null)
			return activity;
		else
			return activity = SUtils.getActivity();
	}

	public static Context getContext() {
		return context;
	}

	public static void setActivity(Activity gameActivity) {
		activity = gameActivity;
	}

	static void updateLaunchCounter(int launches) {
		// Example: a saved count of 4 becomes 5 on the first check of a process; at the next
		// process start, 5 resets to 0. The count therefore cycles 0 to 5, and disabling counting
		// resets it to 0.
		if ((!AutoUpdateConfigs.launchCountingEnabled) || (launches >= 5))
			launches = 0;
		else if (!launchCounted) {
			launchCounted = true;
			launches++;
		}
		UtilsWrapper.setPreference("PREFERENCE_KEY_GAME_LAUNCHES", launches, "AUTOUPDATE");
	}
}
