/*
 * AccessibilityException.notifyDelegate calls exactly one of these two methods: the folder one
 * when the exception holds a folder.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Shows why an access was refused: sign-in for the account (an empty account means no account
 * is signed in at all), or the folder's password. The callback is told the outcome.
 */
public interface AccessibilityErrorDelegate {

    void onAuthAccessDenied(String account, AccessCallBack callBack);

    void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack);
}
