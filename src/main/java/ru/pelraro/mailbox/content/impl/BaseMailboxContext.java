/*
 * Holds the profile and folder id of a mailbox session, plus the set of password folders unlocked
 * in it. Equality and hash use the profile and folder id only, so unlocked folders never make two
 * contexts differ.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Contexts are equal when they name the same profile and folder.
 */
public class BaseMailboxContext implements MailboxContext {

    private final MailboxProfile mProfile;
    /**
     * 0 until setFolder is called.
     */
    private long mFolderId;
    /**
     * MailboxAccessChecker looks here before it lets a password folder through; a new context
     * starts with none.
     */
    private final Set<Long> mFolderLogins = new HashSet<Long>();

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    /**
     * This changes equals and hashCode, so a context should not be moved to another folder while
     * it is kept as a key in a hashed collection.
     */
    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    /**
     * Remembers a folder whose password was accepted, so the login can be cleared later.
     */
    public void addFolderLogin(long folderId) {
        mFolderLogins.add(folderId);
    }

    @Override
    public boolean hasFolderLogin(long folderId) {
        return mFolderLogins.contains(folderId);
    }

    @Override
    public boolean wasFolderLogin() {
        return !mFolderLogins.isEmpty();
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseMailboxContext)) return false;
        BaseMailboxContext that = (BaseMailboxContext) o;
        return mFolderId == that.mFolderId
                && (mProfile != null ? mProfile.equals(that.mProfile) : that.mProfile == null);
    }

    @Override
    public int hashCode() {
        // Example: a null profile and folder 5 give 31 * 0 + (5 ^ 0) = 5; the shift folds the high
        // 32 bits of the id into the int.
        return 31 * (mProfile != null ? mProfile.hashCode() : 0) + (int) (mFolderId ^ (mFolderId >>> 32));
    }
}
