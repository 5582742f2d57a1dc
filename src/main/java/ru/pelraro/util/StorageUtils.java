/*
 * Reads the external storage state, returning a fallback state string instead of throwing when the
 * platform call fails.
 */
package ru.pelraro.util;

import android.os.Build;
import android.os.Environment;

public class StorageUtils {

	public static String getExternalStorageState() {
		String storageState;
		try {
			storageState = Environment.getExternalStorageState();
		} catch (Exception e) {
			// On KitKat and later the fallback is "unknown", the value of
			// Environment.MEDIA_UNKNOWN from that level; earlier levels get MEDIA_REMOVED.
			storageState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
					"unknown": Environment.MEDIA_REMOVED;
		}
		return storageState;
	}
}
