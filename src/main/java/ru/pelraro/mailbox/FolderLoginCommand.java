/*
 * Pairs a folder id with the password typed for it; both are fixed at construction and are only
 * read afterwards.
 */
package ru.pelraro.mailbox;

/**
 * A folder password the user entered, as the folder login request (cmd.server.FolderLoginCommand)
 * sends it.
 */
public class FolderLoginCommand {

    private final long mFolderId;
    private final String mPassword;

    public FolderLoginCommand(long folderId, String password) {
        mFolderId = folderId;
        mPassword = password;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getPassword() {
        return mPassword;
    }
}
