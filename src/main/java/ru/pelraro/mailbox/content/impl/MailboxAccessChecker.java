/*
 * Checks a mailbox context before work on it and throws AccessibilityException when access is
 * refused. checkAuthorizedAccess returns the checker, so a folder check can be chained after it,
 * as in checkAuthorizedAccess().checkFolderAccess(folder).
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Lets work on a mailbox context through only while its account is signed in (there is one and
 * the server has not refused its session) and only in folders that are not password-protected or
 * were unlocked in this context.
 */
public class MailboxAccessChecker {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile == null) {
            // With no profile the exception carries a null login.
            throw new AccessibilityException((String) null);
        }
        // The device's AccountManager is passed on every call; nothing about the sign-in state is
        // kept here.
        if (MailboxProfile.isUnauthorized(profile.getLogin(), AccountManager.get(mContext))) {
            throw new AccessibilityException(profile.getLogin());
        }
        return this;
    }

    /**
     * Folders not known yet (null) are let through.
     */
    public void checkFolderAccess(MailBoxFolder... folders) throws AccessibilityException {
        for (MailBoxFolder folder : folders) {
            // The first locked folder stops the loop and is carried by the exception; with no
            // folders given, nothing is thrown.
            if (folder != null && folder.isPasswordFolder() && !mMailboxContext.hasFolderLogin(folder.getId())) {
                throw new AccessibilityException(folder);
            }
        }
    }
}
