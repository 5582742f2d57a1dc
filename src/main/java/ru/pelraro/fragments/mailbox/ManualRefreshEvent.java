/*
 * A headers refresh that hands only its folder and the initiator of the request to the refresh
 * event it extends; subclasses supply the rest.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Refreshes the folder's headers after the user acted on its mails. The sync renews the first
 * page in place of the pages the list held; the list loads the next ones again at its end.
 */
public abstract class ManualRefreshEvent<T extends AbstractAccessFragment> extends RefreshHeadersAccessEvent<T> {

    protected ManualRefreshEvent(T fragment, int pagesCount, long folderId, RequestInitiator initiator) {
        super(fragment, folderId, initiator);
    }
}
