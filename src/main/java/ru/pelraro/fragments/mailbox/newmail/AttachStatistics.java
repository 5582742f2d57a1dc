/*
 * Reduces the active network to a short lowercase label for attachment statistics.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the statistics of sent attachments say about the device.
 */
public class AttachStatistics {

	/**
	 * The connection the files go over: "wifi", "mobile", another type's name, or "none".
	 */
	public static String getContextInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both fall through to "none".
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// The platform's type name is lowered, so "WIFI" becomes "wifi" and "MOBILE" becomes
		// "mobile".
		return info.getTypeName().toLowerCase();
	}
}
