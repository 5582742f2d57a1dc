/*
 * Checks whether external storage can hold downloaded attachments and how much room is left there,
 * and builds each attachment's cache path under the external cache directory. A name taken from
 * received mail goes through safeFileName before it becomes part of a path.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import ru.pelraro.util.StorageUtils;

/**
 * Where downloaded attachments are kept on external storage.
 */
public class AttachmentHelper {

    public static boolean isExternalStorageAvailable(Context context) {
        // Both checks are needed, because storage can be mounted while the app's external cache
        // directory is unavailable and returns null.
        return Environment.MEDIA_MOUNTED.equals(StorageUtils.getExternalStorageState())
                && context.getExternalCacheDir() != null;
    }

    /**
     * Free bytes on the storage that holds the attachment cache, 0 when it is not there.
     */
    public static long getSDCardAvailableSpace(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getPath());
        // Free space is available blocks times block size: 1000 blocks of 4096 bytes gives
        // 4,096,000. The long arithmetic avoids int overflow on large storage.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * One file per account, message, folder and attachment: attachments/login/folder/message/
     * hash_name under the external cache.
     */
    public static File getAttachPrefetchedFile(Context context, String login, String messageId, String folderId,
            String fullName, int hash) {
        // Login "u", folder "3" and message "42" give attachments/u/3/42; mkdirs creates any
        // missing levels.
        File dir = new File(context.getExternalCacheDir(), "attachments/" + login + "/" + folderId + "/" + messageId);
        dir.mkdirs();
        // The hash prefix keeps two attachments with the same name in one message apart, for
        // example 7_a.pdf and 9_a.pdf.
        return new File(dir, hash + "_" + safeFileName(fullName));
    }

    /**
     * A received attachment's name comes from the mail's sender: only its last part names a file,
     * and "." or ".." get a leading underscore.
     */
    public static String safeFileName(String name) {
        // "../../x.txt" and "dir/x.txt" both reduce to "x.txt"; a name ending in "/.." reduces to
        // "..", which then becomes "_..".
        final String base = new File(name).getName();
        return base.equals("..") || base.equals(".") ? "_" + base : base;
    }
}
