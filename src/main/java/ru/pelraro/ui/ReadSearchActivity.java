/*
 * Pages through search results, with an adapter fed by the MailboxSearch from the "extra_search"
 * intent extra and a SearchResultsFragment that is found by its tag or added on demand. Cached
 * results for the search seed the adapter when it is created. On save the page count goes into the
 * state bundle under "extra_search", and on recreation the searcher is asked to update with that
 * count plus 60. Return to the slide stack is allowed for only two virtual folder searches.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.EndlessPagerAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchPagerAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.SearchResultsFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;

public class ReadSearchActivity extends ReadActivity {

    @Override
    protected EndlessPagerAdapter createAdapter(HeaderInfo headerFromIntent) {
        return createSearchAdapter(headerFromIntent);
    }
    
    @Override
    protected void setupTitle() {

        setActionBarTitle("");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // This bundle key holds the saved page count, an int, not the search object of the
            // intent extra with the same name; super.onCreate has already built the adapter.
            final int initialPosition = savedInstanceState.getInt("extra_search");
            getSearcherFragment().onSearchUpdated(getMailboxSearch(),
                     initialPosition + 60);
        }
    }

    protected EndlessSearchPagerAdapter createSearchAdapter(HeaderInfo<?> headerInfo) {
        EndlessSearchPagerAdapter adapter = new EndlessSearchPagerAdapter(this, headerInfo,
                getMailboxSearch(), getSearcherFragment());
        final List<MailMessage> searchResult = getDataManager().getSearchResultFromCache(getMailboxSearch());
        // A null or empty cache leaves the adapter with no preset messages.
        if (searchResult != null && !searchResult.isEmpty()) {
            getMessagesAdapter(adapter).setMessages(searchResult);
        }
        return adapter;
    }
    
    @Override
    protected boolean canReturnToSlideStack() {
        return getMailboxSearch().equals(MailboxSearch.forVirtualFolder(-3L))
                || getMailboxSearch().equals(MailboxSearch.forVirtualFolder(-2L));
    }
    
    private BaseMailMessagesAdapter getMessagesAdapter(EndlessSearchPagerAdapter adapter) {
        // The casts expect a BannersAdapterWrapper whose first adapter is a
        // BaseMailMessagesAdapter; any other structure throws ClassCastException.
        return (BaseMailMessagesAdapter) ((BannersAdapterWrapper)adapter.getSourceAdapter().getWrappedAdapter()).getFirstAdapter();
    }
    
    private SearchResultsFragment createSearcherFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        SearchResultsFragment searcher = new SearchResultsFragment();
        fragTransaction.add(searcher, "searcher_fragment");
        fragTransaction.commit();
        // executePendingTransactions attaches the searcher at once, so the adapter can use it as
        // soon as this method returns.
        fragmentManager.executePendingTransactions();
        return searcher;
    }

    private SearchResultsFragment getSearcherFragment() {
        SearchResultsFragment searcher = (SearchResultsFragment) getSupportFragmentManager()
                .findFragmentByTag("searcher_fragment");
        return searcher != null ? searcher : createSearcherFragment();
    }
    
    public MailboxSearch getMailboxSearch() {
        return (MailboxSearch) getIntent().getSerializableExtra("extra_search");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page count is saved so onCreate can ask for at least that many results again.
        outState.putInt("extra_search",((EndlessSearchPagerAdapter)getAdapter()).getCount());
    }
}
