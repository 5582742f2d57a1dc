/*
 * The host's callbacks for edits made on the folders page.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * The host of the folders page: told which folder or account was picked there.
 */
public interface FolderEditListener {

    void onFolderEdited(MailBoxFolder folder);

    void onAccountSelected(MailboxProfile profile);
}
