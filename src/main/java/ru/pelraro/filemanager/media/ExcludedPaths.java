/*
 * Static helpers only, behind a private constructor. The file browser uses getStorageRoots to
 * bound its toolbar path, and getPaths builds on the same roots. formatSize stands apart from
 * both.
 */
package ru.pelraro.filemanager.media;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The storage roots the file browser starts from, the media paths the gallery leaves out, and the
 * size text of a file row.
 */
public class ExcludedPaths {

    private ExcludedPaths() {
    }

    /**
     * The primary external storage under "sdCard", then every readable secondary storage the
     * system names in SECONDARY_STORAGE, under its folder name.
     */
    public static Map<String, File> getStorageRoots() {
        Map<String, File> roots = new LinkedHashMap<>();
        // Put first, and the LinkedHashMap keeps insertion order, so it is always the first root.
        roots.put("sdCard", Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            // The variable may hold several paths joined by the path separator, which is ':' on
            // Android.
            for (String path : secondary.split(File.pathSeparator)) {
                File root = new File(path);
                if (root.isDirectory() && root.canRead()) {
                    // Keyed by folder name, so a later root with the same name replaces the
                    // earlier one.
                    roots.put(root.getName(), root);
                }
            }
        }
        return roots;
    }

    /**
     * The app-private folders under each storage root; media there belongs to apps, not to the
     * user.
     */
    public static List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (File root : getStorageRoots().values()) {
            // The trailing separator makes the string a prefix that matches only paths inside the
            // folder: /x/Android/ does not match /x/AndroidFoo.
            paths.add(new File(root, "Android").getAbsolutePath() + File.separator);
        }
        return paths;
    }

    /**
     * For example 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides until the value is below 1024 or the unit is TB, so larger values stay in TB,
        // for example 2048.0 TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // The default locale picks the decimal mark, so some locales show 1,5 KB.
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }
}
