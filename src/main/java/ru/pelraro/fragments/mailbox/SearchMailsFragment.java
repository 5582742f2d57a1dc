/*
 * A mail search screen: a search field in a custom toolbar, tabs that choose whether the text
 * matches sender, recipient, subject or all text, and a result list with header states. The
 * selected tab picks a SearchStrategy. The strategy turns the field text into a MailboxSearch and
 * can read that text back from a saved query. submitSearch and each tab change build a query, and
 * onSearchUpdated runs it as a RefreshSearchResult through executeEvent. Server results come back
 * through onSearchResultsLoaded and local database results through onSearchLocalResult, and both
 * end in showResults. The query and the tab name are saved under "extra_search_query" and
 * "extra_search_type", and restoreSearchState reads them back from the arguments or from saved
 * state.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.LettersSuggestions;
import ru.pelraro.fragments.adapter.MailsListAdapter;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.adapter.PeopleSuggestions;
import ru.pelraro.fragments.adapter.SectionedAdapter;
import ru.pelraro.fragments.adapter.SuggestionsAdapter;
import ru.pelraro.fragments.view.SlidingTabLayout;
import ru.pelraro.fragments.view.ViewUtils;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.SearchMailsCommand;
import ru.pelraro.mailbox.cmd.SearchPeopleChainCommand;
import ru.pelraro.mailbox.cmd.CommandResultListener;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.CustomSearchToolbar;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.TextNormalizer;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SearchMailsFragment")
public class SearchMailsFragment extends MailsAbstractFragment implements MailboxSearchListener {

    private static final Log log3 = Log.getLog(SearchMailsFragment.class);

    /**
     * Starts as a text-type query; restoreSearchState may set it to null when the bundle holds no
     * query.
     */
    private MailboxSearch
            searchQuery =
            MailboxSearch.forText("");

    /**
     * Shows the empty, loading, no-connection and error states above the results. It is created in
     * setupResultsDecoration during onCreateView, so loadData and the result callbacks must run
     * after the view exists.
     */
    private SearchHeaderDecoration itemDecoration2;

    /**
     * Filled by onSuggestionsLoaded and given search keys by buildSearchKeys before it reaches the
     * suggestions adapter.
     */
    private List<SearchSuggestion> suggestions;

    private View rootView;

    /**
     * Stays null until loadData runs; onStart and onResume use this to tell a first visit from a
     * return to existing results.
     */
    protected MessagesAdapter messagesAdapter;

    /**
     * Replaced on each loadData; showResults switches its load-more on or off.
     */
    private EndlessAdapter listAdapter;

    private SlidingTabLayout tabLayout;

    private SlidingTabLayout.TabAdapter tabsAdapter;

    private Toolbar toolbar;

    /**
     * Set the first time the layout listener in onResume fires, so any later listener skips the
     * toolbar setup.
     */
    private boolean titleApplied;

    /**
     * Built only when useOpenAnimation is set, so it stays null otherwise.
     */
    private String title;

    /**
     * Keeps handlesBackPress from starting the close animation a second time.
     */
    private boolean searchFadedOut;

    /**
     * Read from the "use_open_animation" argument and false by default; it selects between the
     * animated close and an immediate home action.
     */
    private boolean useOpenAnimation;

    @Override
    protected CharSequence getFolderTitle(MailBoxFolder folder) {
        return getSearchHint(folder);
    }

    @Override
    protected BaseMailMessagesAdapter getMailsAdapter() {
        return getMessagesAdapter();
    }

    /**
     * The order of the constants sets the tab positions: FROM 0, TO 1, SUBJECT 2, TEXT 3.
     * getSearchStrategy indexes values() by tab position. binarySearch on values() works because
     * values() are sorted by ordinal, which is also how enums compare. The constant name is what
     * gets saved and then passed to valueOf, so renaming a constant breaks restoring saved
     * searches.
     */
    public enum SearchType {
        FROM(new FromSearchStrategy(), R.string.tab_from),
        TO(new ToSearchStrategy(), R.string.tab_to),
        SUBJECT(new SubjectSearchStrategy(), R.string.tab_subject),
        TEXT(new TextSearchStrategy(), R.string.tab_all);

        private final SearchStrategy strategy;
        private final int titleRes;

        SearchType(SearchStrategy strategy, int titleRes) {
            this.strategy = strategy;
            this.titleRes = titleRes;
        }
    }

    protected MessagesAdapter getMessagesAdapter() {
        return messagesAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu stays off until setEditMode turns it on for selected mails.
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            useOpenAnimation = getArguments().getBoolean("use_open_animation", false);
        }
        // With the open animation, the activity transition is replaced by the empty animation and
        // the title is built for the toolbar's animated setup in onResume.
        if (useOpenAnimation) {
            getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);
            buildTitle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Order matters in this method. setupTabs creates tabsAdapter, which
        // restoreSearchState needs. restoreSearchState runs before setupSearchViews, so its
        // setText fires no text watcher and the focus check sees the restored text.
        getToolbar().inflateMenu(R.menu.mails_search);
        // The host must be an ActionBarActivity; otherwise this cast throws.
        final ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        setupTabs();
        Bundle arguments = getArguments();
        if (arguments != null) {
            restoreSearchState(arguments);
        }
        setupSearchViews();
        loadSuggestions();
        updateCounters();

        return rootView;
    }

    Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Reads the query and the tab name, selects the tab, then puts the matching part of the query
     * back into the field. With no tab name, TEXT is used. A name that is not a SearchType makes
     * valueOf throw. Example: "SUBJECT" gives valueOf SUBJECT, binarySearch returns 2, and tab 2
     * is selected. getText2 then returns the query's subject.
     */
    private void restoreSearchState(Bundle arguments) {
        searchQuery = (MailboxSearch) arguments.getSerializable("extra_search_query");
        final String
                searchType =
                arguments.getString("extra_search_type", SearchType.TEXT.toString());
        final int selectedTab = Arrays.binarySearch(SearchType.values(), SearchType.valueOf(searchType));
        // selectTab also calls submitSearchIfNotEmpty, which sees the field text from before the
        // setText below.
        tabsAdapter.selectTab(selectedTab);
        if (searchQuery != null) {
            final String queryText = getSearchStrategy().getText2(searchQuery);
            getSearchField().setText(queryText);
        }
    }

    /**
     * Creates tabsAdapter, so it must run before restoreSearchState or getSearchStrategy.
     */
    private void setupTabs() {
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabsAdapter = new SearchTabsAdapter();
        tabLayout.setCustomTabView(R.layout.tab_item, R.id.text);
        tabLayout.setTabColorizer(new TabColorizer());
        tabLayout.setAdapter(tabsAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state is applied after the arguments that onCreateView restored, so after a
        // recreation the saved query and tab win.
        if (savedInstanceState != null) {
            restoreSearchState(savedInstanceState);
        }
        // Pull-to-refresh stays off until showResults finds that more results can be loaded.
        getRefreshLayout().setEnabled(false);
        submitSearchIfNotEmpty();
    }

    @Override
    protected int getRefreshOffset() {
        // The tabs sit under the toolbar, so their height is added. The pre-draw listener in
        // setupResultsDecoration reads this value to place the result header.
        return super.getRefreshOffset() + tabLayout.getHeight();
    }

    void loadSuggestions() {
        executeEvent(new SuggestionsAccessEvent(this));

    }

    /**
     * Suggestions are used only on an OK status. They are set up only while an activity is
     * attached, because setupSuggestions needs it for resources and adapters.
     */
    private void onSuggestionsLoaded(SearchPeopleChainCommand command) {
        if (ServerCommandBase.statusOK(command.getResult())) {
            suggestions = command.getPeople();
            if (getActivity() != null && suggestions != null) {
                setupSuggestions();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_fragment;
    }

    @Override
    public String formatTitle(int position, int count) {
        // position is ignored; the title shows only the number of selected mails.
        return getString(R.string.selected, count);
    }

    /**
     * folder is ignored, so every folder gets the same search hint, which getFolderTitle also
     * returns as the title.
     */
    protected String getSearchHint(MailBoxFolder folder) {
        String letters = getString(R.string.mapp_search_letters);
        return letters;
    }

    @Override
    protected boolean isArchiveEnabled() {
        return getDataManager3().needArchiveAction(true);
    }

    @Override
    protected DialogFragment createFolderSelectionDialog(Flurry.BaseActionMoveEvent moveEvent, String... ids) {
        long commonFolder = findCommonFolder(ids);
        return FolderSelectionDialog.newInstance(moveEvent, R.string.action_move_to_folder, commonFolder, ids);
    }

    /**
     * Returns the folder that all given messages share, or -1 when they differ or when refs is
     * null or empty. Example: messages in folders 5 and 5 give 5; folders 5 and 7 give -1. Each
     * ref must resolve to a message in messagesAdapter, because the result is dereferenced.
     */
    private long findCommonFolder(String[] refs) {
        if (refs == null || refs.length == 0) {
            return -1;
        }
        MailMessage msg = messagesAdapter.findMessage(refs[0]);
        long folder = msg.getFolder();
        for (String ref : refs) {
            msg = messagesAdapter.findMessage(ref);
            if (msg.getFolder() != folder) {
                return -1;
            }
            folder = msg.getFolder();
        }
        return folder;
    }

    /**
     * Builds the folder name plus the unread count when it is above zero. Example: "Inbox" with 3
     * unread gives "Inbox 3"; with 0 unread it gives "Inbox".
     */
    private void buildTitle() {
        final StringBuilder counter = new StringBuilder();
        if (getArguments() != null) {
            counter.append(getArguments().getString("extra_folder_name"));
            final int folderUnreadCount = getArguments().getInt("extra_folder_unread_messages_count", 0);
            if (folderUnreadCount > 0) {
                counter.append(" ").append(folderUnreadCount);
            }
        }
        title = counter.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With mails selected, home goes to the superclass, and the search icon comes back
                // once selection mode has ended. Without a selection, home re-runs the current
                // search.
                if (hasSelectedMails()) {
                    super.onOptionsItemSelected(item);
                    if (!getMessagesAdapter().isSelectionMode()) {
                        getToolbar().setNavigationIcon(R.drawable.ic_action_search);
                    }
                } else {
                    submitSearchIfNotEmpty();
                }
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    private void setupSearchViews() {
        getSearchField().setOnItemClickListener(new SuggestionClickListener());

        getSearchField().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDarkScreenVisible(true);
            }
        });
        addTextWatcher();
        setupDarkScreen();
        // A search IME action submits. So does any key-down event, such as Enter on a hardware
        // keyboard. The null check is needed because IME actions can arrive without a KeyEvent.
        getSearchField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean eventConsumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitSearchIfNotEmpty();
                    hideKeyboard();
                    eventConsumed = true;
                }
                return eventConsumed;
            }
        });
        // An empty field gets focus and asks for the soft keyboard. Restored text skips this,
        // because restoreSearchState fills the field before this method runs.
        if (getSearchField().getText().length() == 0) {
            getSearchField().requestFocus();
            getSearchField().setSelection(0);
            final Window keyboardWindow = getActivity().getWindow();
            keyboardWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setupResultsDecoration();
    }

    private void setupResultsDecoration() {
        itemDecoration2 = new SearchHeaderDecoration();
        getRecyclerView().addItemDecoration(itemDecoration2);
        final ViewTreeObserver observer = getRecyclerView().getViewTreeObserver();
        // The header offset is updated before every draw so it follows the current toolbar and tab
        // heights. Returning true lets the draw go ahead.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                itemDecoration2.setHeaderOffset(getRefreshOffset());
                return true;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(getSearchField().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void addTextWatcher() {
        getSearchField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit shows the dark overlay over the results until a search is submitted or
            // the overlay is touched.
            @Override
            public void afterTextChanged(Editable s) {
                setDarkScreenVisible(true);
            }
        });
    }

    private void setupDarkScreen() {
        View dark_search_screen = rootView.findViewById(R.id.dark_search_screen);
        // Touching the overlay hides it; the touch listener returns false, so the touch is not
        // consumed.
        dark_search_screen.setOnTouchListener(new DarkScreenTouchListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        final CustomSearchToolbar searchToolbar = (CustomSearchToolbar) getToolbar();
        // The toolbar setup waits for a global layout pass, when the toolbar has been laid out.
        // The listener removes itself after its first run.
        searchToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!titleApplied) {
                    titleApplied = true;
                    CustomSearchToolbar toolbar = (CustomSearchToolbar) getToolbar();
                    toolbar.setTitle(title);
                    toolbar.setCounterView(getCounterView());
                    toolbar.setCloseListener(closeListener);
                    toolbar.setCloseClickListener(searchClickListener);
                    toolbar.setOpenAnimation(useOpenAnimation);

                    animateTabsIn();

                    ViewUtils.removeOnGlobalLayoutListener(searchToolbar, this);
                }
            }
        });
        // When results already exist, for example on return from another screen, they are
        // reloaded.
        if (messagesAdapter != null) {
            refreshAfterAction();
        }
    }

    private void animateTabsIn() {
        tabLayout.setAlpha(0);
        tabLayout.animate().alpha(1).start();
    }

    /**
     * When the close animation ends, the activity's home action runs. onResume hands this listener
     * to the toolbar.
     */
    private Animator.AnimatorListener closeListener = new CloseAnimationListener();

    private class CloseAnimationListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (activityCallbacks != null) {
                activityCallbacks.onHomeAction();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * The toolbar's close button first clears a selection; with nothing selected it acts like
     * back.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasSelectedMails()) {
                getMessagesAdapter().deselectAll();
            } else {
                handlesBackPress();
            }
        }
    };

    /**
     * Three cases. With mails selected, selection mode ends and the superclass handles the press.
     * Without the open animation, the home action runs at once. Otherwise the title is restored,
     * the toolbar close animation starts and the tabs fade out, and closeListener runs the home
     * action when the animation ends. The last two cases always consume the press.
     */
    @Override
    public boolean handlesBackPress() {
        boolean rc;
        if (hasSelectedMails()) {
            ((CustomSearchToolbar) getToolbar()).setSelectionMode(false);
            rc = super.handlesBackPress();
        } else if (!useOpenAnimation) {
            activityCallbacks.onHomeAction();
            rc = true;
        } else {
            if (!searchFadedOut) {
                searchFadedOut = true;
                getToolbar().setTitle(title);
                ((CustomSearchToolbar) getToolbar()).startCloseAnimation(useOpenAnimation);
                tabLayout.animate().alpha(0).start();
            }
            rc = true;
        }
        return rc;
    }

    private class DarkScreenTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setDarkScreenVisible(false);
            return false;
        }

    }

    private class SuggestionClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing a person switches to the FROM tab (position 0), and selectTab then submits
            // the field text. Any other item submits the current tab's search.
            final boolean contactSelected = parent.getItemAtPosition(position) instanceof SearchSuggestion;
            if (contactSelected) {
                final int selectedTab = Arrays.binarySearch(SearchType.values(), SearchType.FROM);
                tabsAdapter.selectTab(selectedTab);
            } else {
                submitSearchIfNotEmpty();
            }
            hideKeyboard();
        }
    }

    private AutoCompleteTextView getSearchField() {
        return ((CustomSearchToolbar) getToolbar()).getSearchField();
    }

    private void setDarkScreenVisible(boolean visible) {
        final View dark = rootView.findViewById(R.id.dark_search_screen);
        dark.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean hasSearchText() {
        return !TextUtils.isEmpty(getSearchField().getText().toString());
    }

    /**
     * Reloads from offset 0 with a limit of the current item count plus 60. Example: 20 loaded
     * items request up to 80.
     */
    @Override
    public void refreshAfterAction() {
        hideKeyboard();
        final int loadedCount = messagesAdapter.getItemCount() + 60;
        onSearchUpdated(searchQuery, loadedCount);
    }

    private void buildSearchKeys() {
        for (SearchSuggestion suggestion : suggestions) {
            suggestion.setSearchKey(
                    new StringBuilder(suggestion.getEmail())
                            .append(suggestion.getName())
                            .append(TextNormalizer.getInstance().normalize(suggestion.getEmail()))
                            .append(TextNormalizer.getInstance().normalize(suggestion.getName()))
                            .toString().toLowerCase());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Different analytics calls for the empty search screen and for a screen that already
        // shows results.
        if (messagesAdapter == null) {
            Flurry.searchView();
        } else {
            Flurry.searchViewResults();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void submitSearchIfNotEmpty() {
        if (hasSearchText()) {
            submitSearch();
        }
    }

    /**
     * Drops focus, moves the caret to the end and hides the overlay before building the query from
     * the current tab and text. The inherited reloadData then takes over.
     */
    private void submitSearch() {
        getSearchField().clearFocus();
        getSearchField().setSelection(getSearchField().getText().length());
        setDarkScreenVisible(false);
        searchQuery = buildSearchQuery();
        reloadData();
    }

    /**
     * The selected tab position indexes SearchType.values(), so tab order and enum order must
     * match.
     */
    private SearchStrategy getSearchStrategy() {
        return SearchType.values()[tabsAdapter.getSelectedTab()].strategy;
    }

    private MailboxSearch buildSearchQuery() {
        return getSearchStrategy().createSearch(getSearchField().getText().toString());
    }

    /**
     * The tab is saved by enum name, which restoreSearchState reads back with valueOf.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("extra_search_query", searchQuery);
        outState.putString("extra_search_type", SearchType.values()[tabsAdapter.getSelectedTab()].toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call builds new adapters, so earlier results are discarded. The activity must implement
     * AccessibilityErrorDelegate, or the cast throws. The endless adapter gets the current query.
     * Without a network, the no-connection state is shown.
     */
    @Override
    protected void loadData() {
        showRefreshing();
        messagesAdapter = new MessagesAdapter(this, getActivity(),
                new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null));
        final MailsListAdapter adapter = new MailsListAdapter(messagesAdapter);
        listAdapter = new EndlessSearchAdapter(getActivity(), adapter, searchQuery, false, 0, this);
        getRecyclerView().setAdapter(listAdapter);
        messagesAdapter.setItemClickListener(this);

        messagesAdapter.setMailboxHandler(this);
        itemDecoration2.setShowEmpty(false);
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            itemDecoration2.showNoConnection();
        }
    }

    /**
     * folderId is ignored. The query is rebuilt from the field and refreshed with the current item
     * count as the limit.
     */
    @Override
    protected void loadFolder(int folderId) {
        searchQuery = buildSearchQuery();
        onSearchUpdated(searchQuery, messagesAdapter.getItemCount());
    }

    private void onSearchResultsLoaded(SearchMailsCommand command) {
        if (ServerCommandBase.statusOK(command.getResult())) {
            // More can be loaded when the server's total is larger than the page. Example: a total
            // of 150 with 60 returned turns load-more on.
            final boolean loadAddEnabled = command.getTotalCount() > command.getMessages().size();
            itemDecoration2.hideHeader();
            showResults(command.getMessages(), loadAddEnabled);
        } else {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                itemDecoration2.showConnectionError();
            } else {
                itemDecoration2.showNoConnection();
            }
        }
    }

    private void onSearchLocalResult(Object result) {
        List<MailMessage> messages = new ArrayList<>();
        boolean addLoadMoreEnabled = false;
        // Anything other than a successful CommonResponse leaves an empty list and load-more off.
        if (result instanceof AsyncDbHandler.CommonResponse && !((AsyncDbHandler.CommonResponse) result).isFailed()) {
            final AsyncDbHandler.CommonResponse response = ((AsyncDbHandler.CommonResponse) result);
            messages.addAll(response.getList());
            addLoadMoreEnabled = response.getCount() > messages.size();
        }
        // Offline, the no-connection state is shown. Online, the loading state is shown only when
        // local messages exist. The local results are shown in either case.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            itemDecoration2.showNoConnection();
        } else {
            if (messages.size() > 0) {
                itemDecoration2.showLoadingState();
            }
        }
        showResults(messages, addLoadMoreEnabled);
    }

    /**
     * Pull-to-refresh is turned on when more results exist and is not turned back off here. The
     * empty state follows the size of the list.
     */
    private void showResults(List<MailMessage> messages, boolean loadMoreEnabled) {
        listAdapter.setLoadingEnabled(loadMoreEnabled);
        if (loadMoreEnabled) {
            getRefreshLayout().setEnabled(true);
        }
        hideRefreshing();

        itemDecoration2.setShowEmpty(messages.size() == 0);
        messagesAdapter.setMessages(messages);
        Flurry.searchViewResults();
    }

    /**
     * Toolbar selection mode and the options menu follow the selection. The navigation icon
     * switches between up, while mails are selected, and search.
     */
    @Override
    protected void setEditMode(boolean editMode) {
        ((CustomSearchToolbar) getToolbar()).setSelectionMode(hasSelectedMails());
        setHasOptionsMenu(editMode);
        if (hasSelectedMails()) {
            refreshQuickActions();
            getToolbar().setNavigationIcon(R.drawable.ic_action_up_normal);
            refreshTitle();
        } else {
            getToolbar().setNavigationIcon(R.drawable.ic_action_search);
        }
    }

    @Override
    protected void showSlideStack() {
    }

    /**
     * Search keys must be built before the adapter gets the list. People and letter suggestions
     * form two titled sections.
     */
    private void setupSuggestions() {
        buildSearchKeys();
        SuggestionsAdapter suggestionsAdapter = new SuggestionsAdapter(getActivity(), suggestions, getDataManager3().getMailboxContext());
        suggestionsAdapter.addSection(new SectionedAdapter.Section2(getResources().getString(R.string.search_suggestions_people), new PeopleSuggestions(getActivity(), suggestions)));
        suggestionsAdapter.addSection(new SectionedAdapter.Section2(getResources().getString(R.string.search_suggestions_in_letters), new LettersSuggestions(getActivity())));
        getSearchField().setAdapter(suggestionsAdapter);
    }

    public MailboxSearch getSearch() {
        return searchQuery;
    }

    /**
     * Each update is a new RefreshSearchResult with offset 0; executeEvent drops it while the
     * fragment is not added.
     */
    @Override
    public void onSearchUpdated(MailboxSearch query, int lettersCountLoaded) {
        executeEvent(new RefreshSearchResult(this, query, lettersCountLoaded));
    }

    @Override
    protected Drawable getSlideStackDrawable() {
        return getResources().getDrawable(R.drawable.ic_action_up_normal);
    }

    private class TabColorizer implements SlidingTabLayout.TabColorProvider {
        @Override
        public int getIndicatorColor(int position) {
            return getActivity().getResources().getColor(R.color.contrast_primary);
        }

        @Override
        public int getDividerColor(int position) {
            // Zero is the returned divider colour.
            return 0;
        }
    }

    /**
     * Keeps the selected position itself. selectTab tells the tab layout through pageListener,
     * which must already be set with setPageChangeListener, and then re-runs the search under the
     * new tab's strategy.
     */
    private class SearchTabsAdapter implements SlidingTabLayout.TabAdapter {

        private int selectedTab;

        private ViewPager.OnPageChangeListener pageListener;

        @Override
        public int getTabCount() {
            // One tab per SearchType, titled from that constant's string resource.
            return SearchType.values().length;
        }

        @Override
        public String getPageTitle(int position) {
            return getActivity().getString(SearchType.values()[position].titleRes);
        }

        @Override
        public void selectTab(int position) {
            selectedTab = position;
            pageListener.onPageSelected(selectedTab);
            submitSearchIfNotEmpty();

        }

        @Override
        public int getSelectedTab() {
            return selectedTab;
        }

        @Override
        public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
            this.pageListener = listener;
        }
    }

    /**
     * Asks the data manager for search suggestions and sends the finished command to
     * onSuggestionsLoaded on the fragment this event holds.
     */
    private static class SuggestionsAccessEvent extends FragmentAccessEvent {

        protected SuggestionsAccessEvent(SearchMailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            applyResult((SearchMailsFragment) fragment, command);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().getSearchSuggestion(holder, this);
        }

        public void applyResult(SearchMailsFragment fragment, MailCommand command) {
            ((SearchMailsFragment) getFragment()).onSuggestionsLoaded((SearchPeopleChainCommand) command);
        }
    }

    /**
     * Runs a search with an offset and a limit, and is itself the listener for both callback
     * slots. The server command's result reaches onSearchResultsLoaded through onComplete. Local
     * database results arrive in onCommandDone.
     */
    public static class RefreshSearchResult<T extends MailsAbstractFragment> extends
            FragmentAccessEvent implements CommandResultListener {

        private final MailboxSearch search;
        private final int offset;
        private final int limit;

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            applyResult((T) fragment, command);
        }

        protected RefreshSearchResult(T fragment, MailboxSearch search, int offset, int limit) {
            super(fragment);
            this.search = search;
            this.offset = offset;
            this.limit = limit;
        }

        protected RefreshSearchResult(T fragment, MailboxSearch search, int limit) {
            this(fragment, search, 0, limit);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().searchMailMessages(holder, search, getOffset(), getLimit(), this, this);
        }

        public void applyResult(T fragment, MailCommand command) {
            ((SearchMailsFragment) getFragment()).onSearchResultsLoaded((SearchMailsCommand) command);
        }

        protected final int getOffset() {
            return offset;
        }

        protected final int getLimit() {
            return limit;
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        @Override
        public <T> void onCommandDone(MailCommand<?, T> command, T result) {
            // Only SearchLocalCommand results are handled here, and only while the fragment is
            // still added.
            if (getFragment() != null && getFragment().isAdded() && command instanceof SearchLocalCommand) {
                ((SearchMailsFragment) getFragment()).onSearchLocalResult(result);
            }
        }
    }

    /**
     * Reads back from a query the text that a strategy's createSearch put in, so a saved query can
     * refill the search field.
     */
    interface QueryTextProvider {

        String getText2(MailboxSearch search);
    }

    /**
     * Pairs query building with reading the text back. The search types are stored in SearchType
     * constants, and each implementation is a stateless class.
     */
    interface SearchStrategy extends Serializable, QueryTextProvider {

        MailboxSearch createSearch(String searchText);
    }

    private static class TextSearchStrategy implements SearchStrategy {

        @Override
        public MailboxSearch createSearch(String searchText) {
            return MailboxSearch.forText(searchText);
        }

        @Override
        public String getText2(MailboxSearch search) {
            return search.getSearchText();
        }
    }

    /**
     * Searches by sender and reads the sender field back.
     */
    private static class FromSearchStrategy implements SearchStrategy {

        @Override
        public MailboxSearch createSearch(String searchText) {
            return MailboxSearch.forSender(searchText);
        }

        @Override
        public String getText2(MailboxSearch search) {
            return search.getFrom();
        }
    }

    /**
     * Searches by recipient and reads the recipient field back.
     */
    private static class ToSearchStrategy implements SearchStrategy {

        @Override
        public MailboxSearch createSearch(String searchText) {
            return MailboxSearch.forRecipient(searchText);
        }

        @Override
        public String getText2(MailboxSearch search) {
            return search.getTo();
        }
    }

    /**
     * Searches by subject and reads the subject field back.
     */
    private static class SubjectSearchStrategy implements SearchStrategy {

        @Override
        public MailboxSearch createSearch(String searchText) {
            return MailboxSearch.forSubject(searchText);
        }

        @Override
        public String getText2(MailboxSearch search) {
            return search.getSubject();
        }
    }
}
