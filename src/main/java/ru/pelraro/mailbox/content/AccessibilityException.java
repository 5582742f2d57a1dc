/*
 * Carries either an account alone or a folder together with its account. notifyDelegate later
 * turns that choice into the matching delegate call, so code that catches the exception need not
 * inspect it.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Thrown when work is refused because no account is signed in, the account must sign in again,
 * or the folder is password-protected and not unlocked in this session.
 */
public class AccessibilityException extends Exception {

    /**
     * Fixed, so the serialized form stays readable when the class changes.
     */
    private static final long serialVersionUID = 5165233622406006151L;

    private final String mAccount;
    /**
     * Null for a sign-in refusal; notifyDelegate branches on it.
     */
    private final MailBoxFolder mFolder;

    /**
     * @param account the account that must sign in, null when there is no account at all
     */
    public AccessibilityException(String account) {
        super("Account is not signed in: " + account);
        mAccount = account;
        mFolder = null;
    }

    public AccessibilityException(MailBoxFolder folder) {
        // folder must not be null. Its account name is kept too, though notifyDelegate passes only
        // the folder on.
        super("Folder is locked: " + folder.getId());
        mAccount = folder.getAccountName();
        mFolder = folder;
    }

    /**
     * Asks the delegate for the folder's password or for the account's sign-in.
     */
    public void notifyDelegate(AccessibilityErrorDelegate delegate, AccessCallBack callBack) {
        // A folder, when present, always wins over the account.
        if (mFolder != null) {
            delegate.onFolderAccessDenied(mFolder, callBack);
        } else {
            delegate.onAuthAccessDenied(mAccount, callBack);
        }
    }
}
