/*
 * The contract a command or screen reads to get its account, its folder and which folders were
 * unlocked by password.
 */
package ru.pelraro.mailbox.content;

/**
 * The account and folder a command or screen works in, plus the folder passwords entered in this
 * session.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    long getFolderId();

    boolean wasFolderLogin();

    boolean hasFolderLogin(long folderId);

    void clearFolderLogins();
}
