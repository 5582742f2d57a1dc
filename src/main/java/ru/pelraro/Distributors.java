/*
 * Works out, once per process, which distribution channel this install belongs to, and caches the
 * answer in static fields. getDistributor builds the distributor folder path on external storage
 * and then calls getSavedDistributor. That method checks the "first_app_distributor" preference
 * first and the first line of distributor.txt in that folder second. If both are empty, it stores
 * GOOGLE in both places. The resulting string becomes an enum constant through an exact match, and
 * any unknown value gives NOT_VALID.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.pelraro.util.StorageUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "Distributors")
public class Distributors {
	private final static Log LOG = Log.getLog(Distributors.class);
	/**
	 * Each constant holds the exact string kept in preferences or the file, and toString returns
	 * it; the casing differs between constants, e.g. LG is "LG" but LGAPPS is "lgapps".
	 */
	public static enum ValidDistributor {
		NOT_VALID("notValid"), GOOGLE("google"), HOCKEYAPP("hockeyapp"), LENOVO("lenovo"), CAR4G("car4g"),
		KYIVSTAR("kyivstar"), INMOBI("Inmobi"), LG("LG"), HUAWEI("Huawei"), MEGAFON("Megafon"),
		FLY("Fly"), ALCATEL("Alcatel"), ZTE("ZTE"), BEELINE("Beeline"),
		MTS("MTS"), SONY("Sony"), PHILIPS("Philips"), HTC("HTC"), TEXET("Texet"),
		POCKETBOOK("PocketBook"), LEXAND("Lexand"), WEXLER("Wexler"), ROLSEN("Rolsen"), INSTAR("Instar"),
		DNS("DNS"), PROLOGY("Prology"), HYUNDAI("Hyundai"), YANDEX("Yandex"), OPERA("Opera"), MICROSD("MICROSD"),

		CHINA_1("China_1"), CHINA_2("China_2"), CHINA_3("China_3"), CHINA_4("China_4"), CHINA_5("China_5"),
		CHINA_6("China_6"), CHINA_7("China_7"), CHINA_8("China_8"), CHINA_9("China_9"), CHINA_10("China_10"),

		LGAPPS("lgapps"), AMAZON("amazon"), GETJAR("getjar"), SLIDEME("slideme"), FDROID("fdroid"),
		APPOKE("appoke"), YAAM("yaam"), INSIDE("inside"), SOCIO("socio"), HANDANGO("handango"),
		MIKANDI("mikandi"), APPBRAIN("appbrain"), APPSZOOM("appszoom"), CNET("cnet"), APPTOIDE("apptoide"),
		APPSLIB("appslib"), A91MOBILES("91mobiles"), MOBANGO("mobango"), PANDAAPP("pandaapp"),

		BAIDU("baidu"), TENCENT("tencent"), MIUI("miui"), APPCHINA("appchina"), DCN("dcn"), GFAN("gfan"),
		TAOBAO("taobao"), BESTAPPS("bestapps"), A1MOBILE("1mobile"), ANDROIDPIT("androidpit"),
		SAMSUNG("Samsung"), SAMSUNG2("samsung2"), SAMSUNGAPPS("samsungapps"),

		ITALIA_ONLINE("italiaonline");

		private String value;

		private ValidDistributor(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Linear scan with equals, so matching is case-sensitive: "google" gives GOOGLE but
		 * "Google" gives NOT_VALID. A null argument also gives NOT_VALID.
		 */
		public static ValidDistributor fromValue(String distributor) {
			for (ValidDistributor validDistributor : values()) {
				if (validDistributor.toString().equals(distributor)) {
					return validDistributor;
				}
			}
			return NOT_VALID;
		}
	}

	/**
	 * Folder path ending in "/", set only inside getDistributor; the file helpers depend on it
	 * being set first.
	 */
	private static String distributorDir;
	/**
	 * Null until the first getDistributor call, then the cached answer for the rest of the
	 * process.
	 */
	private static ValidDistributor distributor;

	/**
	 * Synchronized on the class, so concurrent first calls resolve only once; later calls return
	 * the cache and ignore the context.
	 */
	public static synchronized ValidDistributor getDistributor(Context context) {
		if (distributor == null) {
			distributorDir = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.distributor_folder_name) + "/";
			distributor = ValidDistributor.fromValue(getSavedDistributor(context));
		}
		return distributor;
	}

	/**
	 * A non-empty preference wins even if the file says otherwise. A value found only in the file
	 * is not copied into preferences, so the file is read again on each new process start.
	 */
	private static String getSavedDistributor(Context context) {
		// Сначала проверяем, записан ли был дистрибутор в настройках 
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String distributorPreference = preferences.getString("first_app_distributor", "");
		if (TextUtils.isEmpty(distributorPreference)) {
			// затем проверяем, сохранен ли был где-нибудь файлик
			distributorPreference = readStoredDistributor();
		}
		// если ничего не удалось найти
		if (TextUtils.isEmpty(distributorPreference)) {
			// то записываем значение по умолчанию в настройки 
			saveDefaultDistributor(context);
			// и файлик
			writeDistributorFile();
			// Returns the value just persisted, so the first run resolves to GOOGLE without
			// reading it back.
			distributorPreference = ValidDistributor.GOOGLE.toString();
		} 
		return distributorPreference;
	}

	private static String readStoredDistributor() {
	    String state = StorageUtils.getExternalStorageState();
	    // Reading is allowed on read-only media, while writing requires MEDIA_MOUNTED.
	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	// проверяем файлик
	    	return readDistributorFile(distributorDir);
	    }
		return "";
	}

	/**
	 * Yields "" if the file cannot be opened and null if it exists but is empty; the caller treats
	 * both as empty.
	 */
	private static String readDistributorFile(String distributorDir) {
		DataInputStream in = null;
		BufferedReader br = null;
		String stringLine = "";
		try {
			FileInputStream fis = new FileInputStream(new File(distributorDir, "distributor.txt"));
			in = new DataInputStream(fis);
			// UTF-8 decoding matches the UTF-8 bytes written by writeDistributorFile.
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		    stringLine = br.readLine();
		} catch (IOException ex) {
			// no readable file, keep the value read so far
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {}
			}
		}
		return stringLine;
	}

	private static void writeDistributorFile() {
		String mState = StorageUtils.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(mState)) {
	    	FileOutputStream fosUsr = null;
	    	try {
	    		String appFolderPath = ensureDistributorDir();
	    		if (appFolderPath != null) {
	    			File file = new File(appFolderPath, "distributor.txt");
	    			fosUsr = new FileOutputStream(file);
	        	    // The file gets "google" with no line break, which readLine still returns
	        	    // whole.
	        	    fosUsr.write(ValidDistributor.GOOGLE.toString().getBytes("UTF-8"));
	    		}
	    	} catch (IOException ex) {
	    		// the file is written on a best-effort basis
	    	} finally {
				if (fosUsr != null) {
					try {
						fosUsr.close();
					} catch (IOException ex) {}
	    		}
	    	}
	    }
	}
	
	/**
	 * mkdirs returns false when the folder already exists, so the exists/isDirectory check still
	 * counts that case as success. Null comes back only when the path cannot be created or is a
	 * file.
	 */
	private static String ensureDistributorDir() {
		File classidDirFile = new File(distributorDir);
		boolean success = classidDirFile.mkdirs();
		if (success || (classidDirFile.exists() && classidDirFile.isDirectory())) {
			return classidDirFile.getAbsolutePath();
		}
		return null;
	}

	private static void saveDefaultDistributor(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("first_app_distributor", ValidDistributor.GOOGLE.toString());
		// commit stores synchronously before returning.
		editor.commit();
	}

}
