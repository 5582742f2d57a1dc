/*
 * Attachment entry whose bytes are opened through the ContentResolver from the stored URI. Unlike
 * the local variant, it offers thumbnails only for image extensions, not video. Equality and
 * hashing use the URI alone.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.filemanager.models.FileTypeResolver;
import ru.pelraro.util.FileTypeUtils;

public class MailAttacheEntryRemote extends MailAttacheEntry {
    private static final long serialVersionUID = -4843507587919719715L;

    /**
     * Built without a file path, so getFilePath returns null for these entries.
     */
    public MailAttacheEntryRemote(long size, String fileName) {
        super(size, fileName);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void handleSetData() {
        // do nothing
    }

    @Override
    public boolean hasThumbnail(Context context) {
        String fileExtention = FileTypeUtils.getFileExtension(getFullName()).toLowerCase();
        return FileTypeResolver.isImageFile(fileExtention);
    }
    @Override
    public InputStream getInputStreamBlocking(Context context) {
        InputStream stream = null;
        try {
            // mUri must have been set through setData. If the resolver cannot open it, the
            // FileNotFoundException is printed and null is returned.
            stream = context.getContentResolver().openInputStream(Uri.parse(mUri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }

    @Override
    public String getType() {
        return TYPE_ATTACH;
    }

    @Override
    public boolean equals(Object o) {
        // Only the URI decides equality, which keeps it consistent with hashCode.
        return o instanceof MailAttacheEntryRemote
                && mUri.equals(((MailAttacheEntryRemote)o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }
}
