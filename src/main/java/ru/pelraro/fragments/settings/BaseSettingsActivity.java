/*
 * Static readers and a few writers over the default preferences. Every getter passes a default, so
 * a setting never written reads as that default. Keys are fixed strings, and per-account keys end
 * with the login; clearAccountSettings removes those. Some defaults come from resources or from
 * other settings, so they follow the locale or the configuration. The analytics map is built
 * through the same getters, so it reports defaults as well.
 */
package ru.pelraro.fragments.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings as the rest of the app reads them: each one is a key of the default
 * preferences, and a per-account one has the login appended to its key.
 */
public class BaseSettingsActivity {

	/** Who sees a new-mail notification on the lock screen; the value is the platform's. */
	public enum NotificationVisibility {
		/**
		 * Each constant carries NotificationCompat's visibility int.
		 */
		PUBLIC(NotificationCompat.VISIBILITY_PUBLIC), PRIVATE(NotificationCompat.VISIBILITY_PRIVATE),
		SECRET(NotificationCompat.VISIBILITY_SECRET);

		private final int value;

		NotificationVisibility(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Each getter reads the value anew, so a change is seen by the next call.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isPushEnabled(Context context) {
		// Notifications are on by default.
		return prefs(context).getBoolean("prefs_key_notifications", true);
	}

	public static boolean isAllDayPush(Context context) {
		return prefs(context).getBoolean("prefs_key_notifications_all_day", true);
	}

	/**
	 * Start and end of the time of day in which notifications are shown when they are not shown
	 * all day; by default 08:00 to 23:00.
	 */
	public static long getQuietStart(Context context) {
		// The default is today at 08:00:00.000 local time in epoch milliseconds, so the default
		// value is different on each day.
		return prefs(context).getLong("prefs_key_notifications_start", timeOfDay(8));
	}

	public static long getQuietEnd(Context context) {
		return prefs(context).getLong("prefs_key_notifications_end", timeOfDay(23));
	}

	/**
	 * Keeps today's date and the device's time zone, sets the hour and clears the rest:
	 * timeOfDay(23) called at 14:37 gives today at 23:00:00.000.
	 */
	private static long timeOfDay(int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static boolean isPrivateSender(Context context) {
		return prefs(context).getBoolean("prefs_key_notifications_private_sender", false);
	}

	public static boolean isPrivateText(Context context) {
		return prefs(context).getBoolean("prefs_key_notifications_private_text", false);
	}

	public static NotificationVisibility getNotificationVisibility(Context context) {
		// The stored string must be a constant name such as "PRIVATE"; valueOf throws
		// IllegalArgumentException for any other value.
		return NotificationVisibility.valueOf(prefs(context).getString("prefs_key_notifications_visibility",
				NotificationVisibility.PRIVATE.name()));
	}

	/** The name of the sound in res/raw. */
	public static String getSoundName(Context context) {
		// The default comes from a string resource, so it can differ by locale.
		return prefs(context).getString("prefs_key_notifications_sound", context.getString(R.string.prefs_notification_sound_default));
	}

	public static boolean isVibrateEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_notifications_vibrate", true);
	}

	/** In milliseconds. */
	public static long getPushTokenCheckInterval(Context context) {
		// The default is one day, 86,400,000 ms.
		return prefs(context).getLong("prefs_key_push_token_check_interval", AlarmManager.INTERVAL_DAY);
	}

	public static boolean isToolbarAutoHideEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_appearance_toolbar_autohide", true);
	}

	/** One of the ActivityInfo.SCREEN_ORIENTATION_* values. */
	public static int getOrientationSetting(Context context) {
		// UNSPECIFIED leaves the orientation to the system.
		return prefs(context).getInt("prefs_key_appearance_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static boolean isAvatarsEnabled(Context context) {
		// The default comes from a boolean resource, so it can differ by configuration.
		return prefs(context).getBoolean("prefs_key_appearance_avatar",
				context.getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value));
	}

	public static boolean isSnippetsEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_appearance_snippets", true);
	}

	/** Rows with snippets are taller and hold the large avatars. */
	public static boolean isLargeAvatars(Context context) {
		// Both settings must be on; either one off gives the small avatars.
		return isAvatarsEnabled(context) && isSnippetsEnabled(context);
	}

	/** How many characters of a snippet the list can show; written at start from the screen size. */
	public static void setSnippetLimit(Context context, int limit) {
		// apply returns at once and writes to disk in the background; readers in this process see
		// the new value straight away.
		prefs(context).edit().putInt("prefs_key_snippet_limit", limit).apply();
	}

	public static boolean isPhotoSyncEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_contacts_photo_sync", true);
	}

	/** Turned off by the "do not ask again" box of the confirmation (ActionDialog). */
	public static boolean isMoveToBinConfirmationEnabled(Context context) {
		// The key is named after the dialog, not in the prefs_key_ form.
		return prefs(context).getBoolean("dialog_move_to_bin", true);
	}

	public static boolean isMarkSpamConfirmationEnabled(Context context) {
		return prefs(context).getBoolean("dialog_mark_spam", true);
	}

	/** After an update the rate dialog comes back once this many milliseconds have passed. */
	public static long getRateDialogDelay(Context context) {
		// 7 × 86,400,000 = 604,800,000 ms, one week.
		return prefs(context).getLong("prefs_key_rate_dialog_delay", 7 * AlarmManager.INTERVAL_DAY);
	}

	public static boolean isBccToSelfEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_bcc_to_self", false);
	}

	/** Written in the system's language by LocaleChangeReceiver until the user edits it. */
	public static String getCommonSignature(Context context) {
		// The default puts the app's short name into the default_subscript string.
		return prefs(context).getString("subscript",
				context.getString(R.string.default_subscript, context.getString(R.string.app_name_short)));
	}

	/** An account without a signature of its own signs with the common one. */
	public static String getAccountSignature(Context context, String login) {
		return prefs(context).getString("prefs_key_signature_" + login, getCommonSignature(context));
	}

	/** Drops what was set for the account alone. */
	public static void clearAccountSettings(Context context, String login) {
		// Only these three keys of the login go; the common settings stay, and apply writes the
		// change in the background.
		prefs(context).edit().remove("prefs_key_signature_" + login)
				.remove("prefs_key_archive_" + login)
				.remove("prefs_key_user_name_" + login).apply();
	}

	/** Sent to analytics as the app starts: each setting as "Yes" or "No". */
	public static Map<String, String> getSettingsForAnalytics(Context context) {
		// A new map on each call; every value is either "Yes" or "No".
		Map<String, String> params = new HashMap<String, String>();
		// A setting never touched reports its default here.
		params.put("Push", isPushEnabled(context) ? "Yes" : "No");
		params.put("AllDayPush", isAllDayPush(context) ? "Yes" : "No");
		params.put("PrivateSender", isPrivateSender(context) ? "Yes" : "No");
		params.put("PrivateText", isPrivateText(context) ? "Yes" : "No");
		params.put("Vibrate", isVibrateEnabled(context) ? "Yes" : "No");
		params.put("Avatars", isAvatarsEnabled(context) ? "Yes" : "No");
		params.put("Snippets", isSnippetsEnabled(context) ? "Yes" : "No");
		params.put("BccToSelf", isBccToSelfEnabled(context) ? "Yes" : "No");
		return params;
	}
}
