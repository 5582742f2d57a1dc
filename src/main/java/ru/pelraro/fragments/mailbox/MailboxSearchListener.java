/*
 * Receives an updated mailbox search together with an offset.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.MailboxSearch;

public interface MailboxSearchListener {
    void onSearchUpdated(MailboxSearch mailboxSearch, int offset);
}
