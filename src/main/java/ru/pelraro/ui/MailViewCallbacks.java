/*
 * Lets the mail slide stack tell its host which account profile the user picked.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The host of the mail slide stack: told when another account is picked.
 */
public interface MailViewCallbacks {
    void onAccountSelected(MailboxProfile profile);
}
