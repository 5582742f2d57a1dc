/*
 * Platform helpers: one checks whether the device runs API level 19 (Android 4.4) or newer, and
 * the other checks whether a named package is installed.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CompatUtils {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // The return value is ignored. Only the NameNotFoundException from this lookup marks
            // the package as missing, and any successful lookup sets the flag.
            pm.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return installed;
    }
}
