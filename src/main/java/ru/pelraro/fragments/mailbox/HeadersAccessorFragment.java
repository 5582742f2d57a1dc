package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * A fragment without a view that keeps the headers of one folder up to date for the mail pager of
 * the read screen. Whatever the pager asks for, the folder's headers are refreshed from the server.
 */
public class HeadersAccessorFragment extends AbstractAccessFragment<HeadersAccessorFragment> implements MailboxCallbacks {

    public static HeadersAccessorFragment newInstance(long folderId) {
        HeadersAccessorFragment fragment = new HeadersAccessorFragment();
        Bundle args = new Bundle();
        args.putLong("extra_folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    public void refresh() {
        refresh(RequestInitiator.STANDARD);
    }

    private void refresh(RequestInitiator initiator) {
        executeEvent(new HeadersRefreshEvent(this, getArguments().getLong("extra_folder_id"), initiator));
    }

    @Override
    public void markSelectedFlagged() {
        refresh();
    }

    @Override
    public void refreshStandard() {
        refresh();
    }

    @Override
    public void markSelectedUnflagged() {
        refresh(RequestInitiator.MANUAL);
    }

    @Override
    public void checkNewMessages(int pagesCount) {
        refresh(RequestInitiator.MANUAL);
    }

    @Override
    public void markSelectedUnread() {
        refresh();
    }

    private static class HeadersRefreshEvent extends RefreshHeadersAccessEvent<HeadersAccessorFragment> {

        protected HeadersRefreshEvent(HeadersAccessorFragment fragment, long folderId, RequestInitiator initiator) {
            super(fragment, folderId, initiator);
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return null;
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return null;
        }
    }
}
