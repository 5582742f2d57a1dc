/*
 * Collects attachment entries from URIs another app passed in. from() makes an extractor,
 * extract() feeds it the intent's clip items or its single data URI, and add() may be called again
 * before getAttachments() returns the accumulated list. file: URIs inside the app's own data
 * directory are skipped. Other file: URIs go through AttachEntriesFactory, and every other scheme
 * becomes a remote entry named and sized by its provider.
 */
package ru.pelraro.share.attach;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;

/**
 * Reads the files another app handed over (the intent's data, or its clip data for several, or
 * each address given to add): a file address becomes a local file entry, a content address an
 * entry read through the content resolver, named and sized as the provider tells.
 */
public class PathExtractor {

    private final Context context;
    /**
     * Grows with each add(); calling extract more than once keeps adding to the same list.
     */
    private final ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();

    private PathExtractor(Context context) {
        this.context = context;
    }

    public static PathExtractor from(Context context) {
        return new PathExtractor(context);
    }

    public PathExtractor extract(Intent intent) {
        // Clip data takes precedence: when it is present, the intent's data URI is not read at
        // all.
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                // An item without a URI gives null here, and add drops it.
                add(intent.getClipData().getItemAt(i).getUri());
            }
        } else {
            add(intent.getData());
        }
        return this;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    public void add(Uri uri) {
        // Null is ignored, so extract can pass getData() unchecked.
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A file inside the app's own data directory is never attached from a file: URI.
            if (isPrivate(file)) {
                return;
            }
            attachments.addAll(AttachEntriesFactory.fromPaths(Arrays.asList(file.getAbsolutePath())));
            return;
        }
        // These defaults stand when the provider returns no row: the last path segment as the
        // name, and size 0.
        String name = uri.getLastPathSegment();
        long size = 0;
        // Only the two openable columns are requested, so index 0 is the display name and index 1
        // the size.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    size = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        MailAttacheEntry entry = new MailAttacheEntryRemote(size, name);
        entry.setData(uri.toString());
        attachments.add(entry);
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first. The
     * separator check keeps a sibling such as /data/data/app2/x from matching /data/data/app. If
     * either path cannot be resolved, the file counts as private.
     */
    private boolean isPrivate(File file) {
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
