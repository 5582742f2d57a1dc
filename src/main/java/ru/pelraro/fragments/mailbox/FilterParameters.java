/*
 * A holder whose three fields are set once in the constructor and then only read.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

/**
 * A filter as the user sets it: mail from these senders (addresses or parts of them) goes to the
 * folder, marked read if asked.
 */
public class FilterParameters {

    private final List<String> mFrom;
    private final long mFolderId;
    private final boolean mRead;

    public FilterParameters(List<String> from, long folderId, boolean read) {
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getFrom.
        mFrom = from;
        mFolderId = folderId;
        mRead = read;
    }

    public List<String> getFrom() {
        return mFrom;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public boolean isRead() {
        return mRead;
    }
}
