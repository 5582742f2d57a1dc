package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Refreshes the folder's headers after the user acted on its mails. The sync renews the first
 * page; the other pagesCount - 1 pages the list holds stay as loaded.
 */
public abstract class ManualRefreshEvent<T extends AbstractAccessFragment> extends RefreshHeadersAccessEvent<T> {

    protected ManualRefreshEvent(T fragment, int pagesCount, long folderId, RequestInitiator initiator) {
        super(fragment, folderId, initiator);
    }
}
