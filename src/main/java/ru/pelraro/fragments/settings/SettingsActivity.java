/*
 * A static check of whether a mail is archived, read per account from the default shared
 * preferences.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsActivity {

	/**
	 * Whether a mail of the account is archived rather than deleted: the account has an archive
	 * folder, the mail is not in it (500009) and the account's setting, by default
	 * defaultValue, asks for archiving.
	 */
	public static boolean shouldShowArchive(Context context, String account, long folderId, boolean hasArchiveFolder,
			boolean defaultValue) {
		// && short-circuits, so preferences are read only after both folder checks pass; account
		// "x" reads the key prefs_key_archive_x.
		return hasArchiveFolder && folderId != 500009
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefs_key_archive_" + account, defaultValue);
	}
}
