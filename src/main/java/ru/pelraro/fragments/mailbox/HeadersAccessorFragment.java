/*
 * Every path ends in one of three events that write into the read screen's pager. HeadersLoadEvent
 * reads stored mails, HeadersRefreshEvent asks the server and HeadersPageEvent fetches the next
 * page. The store observer reloads with no initiator, so a store change only re-reads. User and
 * pager requests carry an initiator, and the load event then chains the server refresh. The
 * hosting activity must be a ReadActivity, since the pager's adapters are looked up through it
 * each time an event needs them.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.ReadActivity;

/**
 * A fragment without a view that keeps the headers of one folder for the mail pager of the read
 * screen, as the searcher fragment does for search results: it puts the folder's mails from the
 * local store into the pager's source adapter, again on every change of the store while it is
 * added, and refreshes them from the server when the pager asks.
 */
public class HeadersAccessorFragment extends AbstractAccessFragment<HeadersAccessorFragment> implements MailboxCallbacks {

    /**
     * Watches folders, mail lists and single mails in the store; any change re-reads the folder
     * into the pager.
     */
    private final ResourceObserver mStoreObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message") {
        @Override
        public void onChanged() {
            // A null initiator means a store change never starts a server request by itself.
            executeEvent(new HeadersLoadEvent(HeadersAccessorFragment.this, getFolderId(), null));
        }
    };

    public static HeadersAccessorFragment newInstance(long folderId) {
        HeadersAccessorFragment fragment = new HeadersAccessorFragment();
        Bundle args = new Bundle();
        args.putLong("extra_folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The observer registered next stays until onDestroy, so store changes reach the pager
        // only while the fragment exists.
        super.onCreate(savedInstanceState);
        ((MailApplication) getActivity().getApplicationContext()).getDataManager().registerObserver(mStoreObserver);
    }

    @Override
    public void onDestroy() {
        ((MailApplication) getActivity().getApplicationContext()).getDataManager().unregisterObserver(mStoreObserver);
        super.onDestroy();
    }

    private long getFolderId() {
        // Read from the arguments on each call, so it survives recreation with no field to
        // restore.
        return getArguments().getLong("extra_folder_id");
    }

    public void refresh() {
        // STANDARD marks a refresh the user did not ask for; loadMessages and refreshStandard both
        // end here.
        refresh(RequestInitiator.STANDARD);
    }

    /**
     * The stored mails first, then the server's.
     */
    private void refresh(RequestInitiator initiator) {
        executeEvent(new HeadersLoadEvent(this, getFolderId(), initiator));
    }

    @Override
    public void loadMessages() {
        refresh();
    }

    @Override
    public void refreshStandard() {
        refresh();
    }

    @Override
    public void refreshManual() {
        refresh(RequestInitiator.MANUAL);
    }

    @Override
    public void checkNewMessages(int pagesCount) {
        // pagesCount is not used; the check runs as a manual refresh of the whole folder.
        refresh(RequestInitiator.MANUAL);
    }

    /**
     * The page after the loaded mails; they reach the pager through the store.
     */
    @Override
    public void loadMore() {
        executeEvent(new HeadersPageEvent(this, getFolderId()));
    }

    private static BaseMailMessagesAdapter getPagerMails(HeadersAccessorFragment fragment) {
        // The pager's source is an EndlessAdapter wrapping a BannersAdapterWrapper whose first
        // adapter holds the mails; the cast relies on that.
        return (BaseMailMessagesAdapter) getPagerSource(fragment).getWrappedAdapter().getFirstAdapter();
    }

    private static EndlessAdapter<? extends BannersAdapterWrapper> getPagerSource(HeadersAccessorFragment fragment) {
        // The activity must be a ReadActivity, or this cast throws.
        return ((ReadActivity<?>) fragment.getActivity()).getAdapter().getSourceAdapter();
    }

    /**
     * Puts the stored mails into the pager; with an initiator, a refresh from the server follows.
     */
    private static class HeadersLoadEvent extends MessagesLoadEvent<HeadersAccessorFragment> {

        /**
         * Null means read the store only. Otherwise it is the initiator of the server refresh to
         * chain.
         */
        private final RequestInitiator mRefresh;

        protected HeadersLoadEvent(HeadersAccessorFragment fragment, long folderId, RequestInitiator refresh) {
            super(fragment, folderId);
            mRefresh = refresh;
        }

        @Override
        public void onAccessed() {
            // The refresh runs as a separate event, and only when an initiator was given and the
            // fragment still exists.
            if (mRefresh != null && getFragment() != null) {
                getFragment().executeEvent(new HeadersRefreshEvent(getFragment(), getFolderId(), mRefresh));
            }
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getPagerMails(getFragment());
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return getPagerSource(getFragment());
        }
    }

    private static class HeadersRefreshEvent extends RefreshHeadersAccessEvent<HeadersAccessorFragment> {

        protected HeadersRefreshEvent(HeadersAccessorFragment fragment, long folderId, RequestInitiator initiator) {
            super(fragment, folderId, initiator);
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getPagerMails(getFragment());
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return getPagerSource(getFragment());
        }
    }

    private static class HeadersPageEvent extends MailsPageLoader<HeadersAccessorFragment> {

        protected HeadersPageEvent(HeadersAccessorFragment fragment, long folderId) {
            super(fragment, folderId);
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getPagerMails(getFragment());
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return getPagerSource(getFragment());
        }
    }
}
