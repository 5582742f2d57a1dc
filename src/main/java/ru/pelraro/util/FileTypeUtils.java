/*
 * Static helpers split a file name at its last dot and find a file's MIME type. getMimeType builds
 * on getFileExtension: it strips the leading dot, lowercases the rest and asks an Android
 * MimeTypeMap. Only if that finds nothing and checkStream is true does it read the file's first
 * bytes through URLConnection.guessContentTypeFromStream. The class keeps no state.
 */
package ru.pelraro.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class FileTypeUtils {

    /**
     * Returns the suffix from the last dot on, dot included, so "a.tar.gz" gives ".gz". A dot at
     * index 0 passes the >= 0 test, so ".bashrc" gives ".bashrc". A name with no dot gives "" and
     * null gives null.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = filename.lastIndexOf(".");
        if (index >= 0) {
            return filename.substring(index);
        }
        return "";
    }

    /**
     * Return an extension without first dot
     *
     * @param filename - name of file with extension
     * @return extension without first dot
     */
    public static String getExtensionWithoutDot(String filename) {
        if (filename == null) {
            return null;
        }
        int index = filename.lastIndexOf(".");
        // The test is > 0, unlike getFileExtension, so a leading dot counts as no extension:
        // ".bashrc" gives "" while "a.txt" gives "txt" and "a." gives "".
        if (index > 0) {
            return filename.substring(index + 1);
        }
        return "";
    }

    public static String getBaseName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = filename.lastIndexOf(".");
        // With a dot after position 0 the cut keeps the dot, so "report.pdf" gives "report.";
        // ".bashrc" or "readme" come back unchanged.
        if (index > 0) {
            return filename.substring(0, index + 1);
        }
        return filename;
    }

    public static Uri getFileUri(File baseDir) {
        if (baseDir != null) {
            return Uri.fromFile(baseDir);
        }
        return null;
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    public static String getMimeType(File file, boolean checkStream,
                                     MimeTypeMap mimeTypeMap) {

        // A null map falls back to the process-wide singleton.
        MimeTypeMap mtm = mimeTypeMap == null ? MimeTypeMap.getSingleton() : mimeTypeMap;

        // getFileExtension keeps the dot, so it is removed before lookup; a name with no dot
        // reaches the map as "".
        String extension = getFileExtension(file.getName());
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        // Lowercasing makes "PHOTO.JPG" and "photo.jpg" look up the same key "jpg".
        extension = extension.toLowerCase();
        String mimeType = mtm.getMimeTypeFromExtension(extension);

        if (mimeType == null && checkStream) {
            // The stream check runs only when the extension gave no type. BufferedInputStream
            // supports mark/reset, which guessContentTypeFromStream needs to peek at the header;
            // the stream is closed by try-with-resources either way.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                mimeType = URLConnection
                        .guessContentTypeFromStream(in);
            } catch (IOException e) {
                // A read failure is only printed, and mimeType is still null here, so the caller
                // gets null as for an unrecognised file.
                e.printStackTrace();
            }
        }
        // Null when neither the extension lookup nor the stream check recognises the file.
        return mimeType;
    }
}
