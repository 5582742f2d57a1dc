/*
 * Runs a mailbox search through the data manager each time the search is updated and puts the
 * returned messages into the pager adapter of the hosting ReadSearchActivity. SearchAccessEvent
 * carries the search and offset into access, and its onComplete hands the finished command to
 * handleSearchResult.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.adapter.AdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchPagerAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.SearchMailsCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.ReadSearchActivity;

public class SearchResultsFragment extends AbstractAccessFragment implements MailboxSearchListener {

    @Override
    public void onSearchUpdated(MailboxSearch mailboxSearch, int offset) {
        executeEvent(new SearchAccessEvent(this, mailboxSearch, offset));
    }

    private static class SearchAccessEvent extends FragmentAccessEvent {

        private final MailboxSearch search;
        private final int offset;

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            handleSearchResult((SearchResultsFragment) fragment, command);
        }

        protected SearchAccessEvent(SearchResultsFragment fragment, MailboxSearch search, int offset) {
            super(fragment);
            this.search = search;
            this.offset = offset;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManager().searchMailMessages(accessCallBackHolder, search, 0, offset, null, this);
        }

        public void handleSearchResult(SearchResultsFragment fragment, MailCommand command) {
            final SearchMailsCommand result = (SearchMailsCommand) command;
            // With 120 total and 50 received, hasMore is true and loading stays enabled; with 50
            // of 50 it is turned off.
            boolean hasMore = result.getTotalCount() > result.getMessages().size();
            // The host must be a ReadSearchActivity whose adapter is an EndlessSearchPagerAdapter,
            // with its source's inner adapter wrapping a BaseMailMessagesAdapter; any other chain
            // fails with a ClassCastException.
            final ReadSearchActivity activity = (ReadSearchActivity) fragment.getActivity();
            ((EndlessSearchPagerAdapter) activity.getAdapter()).getSourceAdapter().setLoadingEnabled(hasMore);
            ((BaseMailMessagesAdapter) ((AdapterWrapper) ((EndlessSearchPagerAdapter) activity.getAdapter())
                    .getSourceAdapter().getInnerAdapter()).getWrappedAdapter()).setMessages(result.getMessages());
        }
    }
}
