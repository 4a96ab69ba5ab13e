/*
 * Returns a new map with a single entry, "sdCard", pointing at the primary external storage
 * directory. Each call builds a fresh map.
 */
package com.solsatra.android2d.AutoUpdate;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorage {

	// "sdCard": the primary external storage.
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();
		locations.put("sdCard", Environment.getExternalStorageDirectory());
		return locations;
	}
}
