/*
 * Wraps an Attach of the mail being forwarded as an entry with its size, full name and id, and no
 * data of its own. Every local-content method answers false, nothing or null, and getType reports
 * TYPE_FORWARD.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.InputStream;

/**
 * A file of the mail being forwarded, named by its id there: the server copies it from that mail,
 * so it is never read or uploaded here.
 */
public class MailAttacheEntryForward extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    public MailAttacheEntryForward(Attach attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName());
        setId(attach.getId());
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
        return false;
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        // Returns null, not an empty stream, because this entry holds no bytes to read.
        return null;
    }

    @Override
    public String getType() {
        return TYPE_FORWARD;
    }
}
