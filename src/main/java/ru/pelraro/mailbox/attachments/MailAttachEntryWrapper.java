/*
 * Wraps a picked image and reports the scaled size it was given, while name, path, uri, type,
 * locality and thumbnail come from the wrapped entry. Its data is made on demand: the wrapped
 * stream is decoded at the sample size and re-encoded as JPEG in memory. The editor recognises
 * this wrapper so it can remove the wrapped original.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image to be sent scaled down: its data is the wrapped image decoded with the sample size and
 * encoded again as JPEG, and its size is the scaled size measured for it.
 */
public class MailAttachEntryWrapper extends MailAttacheEntry {

    private static final long serialVersionUID = -1460516391327446787L;

    private final MailAttacheEntry mEntry;
    private final int mSampleSize;

    public MailAttachEntryWrapper(MailAttacheEntry entry, int sampleSize, double scaledSize) {
        // The measured size is cut to whole bytes, so 1234.7 becomes 1234.
        super((long) scaledSize, entry.getFullName(), entry.getFilePath());
        mEntry = entry;
        mSampleSize = sampleSize;
        // Shares the wrapped entry's uri, so the data that handleSetData sets reaches the
        // original.
        mUri = entry.getUri();
    }

    public MailAttacheEntry getWrappedEntry() {
        return mEntry;
    }

    @Override
    public boolean isLocal() {
        return mEntry.isLocal();
    }

    @Override
    public void handleSetData() {
        mEntry.setData(mUri);
    }

    @Override
    public String getType() {
        return mEntry.getType();
    }

    @Override
    public boolean hasThumbnail(Context context) {
        return mEntry.hasThumbnail(context);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes a quarter of the width and a quarter of the height.
        options.inSampleSize = mSampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(mEntry.getInputStreamBlocking(context), null, options);
        if (bitmap == null) {
            throw new IOException("can't decode " + getFullName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail; the size reduction comes from the sampling.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The pixels are freed before returning, since only the encoded bytes are needed from here
        // on.
        bitmap.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
