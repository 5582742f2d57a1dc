/*
 * Shows one mailbox folder as a RecyclerView list that mixes mail messages with advertising
 * banners. A MailListController, built per folder as either a virtual or an ordinary controller,
 * owns the mails, banners and endless adapters. recreateController rebuilds it whenever the folder
 * or mailbox context changes, and reattaches this fragment's listeners and the mails observer each
 * time. Loading, refreshing, paging, search and ad requests are posted as event objects through
 * executeEvent, and their results return to handleCommandResult, handleSearchResult and
 * handleAdsResponse. A BannerDecoration measures how long each banner stays on screen; those dwell
 * times become shown-statistics on pause, on context change and when a banner is closed.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.Callback;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.MailboxContentAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AdvertisingCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.SearchMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingBannerStatistic;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingFactory;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.folders.MailListController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.AvatarsListener;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ListActivityCallbacks;
import ru.pelraro.ui.MailViewListener;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "MailsFragment")
public class MailsFragment extends MailsAbstractFragment implements BaseMailMessagesAdapter.SelectionListener,
        MailboxSearchListener, BannerCallbacks, MailboxCallbacks {

    private static final Log log4 = Log.getLog(MailsFragment.class);
    /**
     * Host activity cast in onAttach and used only to show the edit-mode avatars tutorial; it is
     * null between onDetach and the next onAttach.
     */
    private AvatarsListener mailActivity;
    /**
     * The same host activity seen through its list callbacks; onResume notifies it after
     * requesting a refresh.
     */
    private ListActivityCallbacks bannerActivity;
    /**
     * Bundle kept from onViewCreated so that recreateController can read the saved mail count and
     * applySelectedState can read the saved selection later; it is null on a first creation.
     */
    private Bundle savedState;
    /**
     * Starts true so the tutorial cannot appear before the first onResume; onResume clears it and
     * onPause sets it again after tracking banners.
     */
    private boolean paused = true;
    /**
     * Cached tutorial flag: once it turns false it stays false for this instance and the
     * preference is no longer read.
     */
    private boolean tutorialEditMenuShown = true;
    private BannerClickListener bannerClickHandler = new BannerClickListener();

    /**
     * Watches folder and account content types; registered in onViewCreated and unregistered in
     * onDestroyView, and on change it updates counters and falls back to folder 0 if the current
     * folder vanished.
     */
    private ResourceObserver folderObserver = new FolderResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts");

    /**
     * Watches folder and mail message content types; unlike folderObserver it is registered on the
     * current list controller and moved to each new controller by recreateController.
     */
    private ResourceObserver mailsObserver = new FolderResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message");

    /**
     * Passed to every controller built in recreateController so that any load the controller
     * starts shows the refresh indicator.
     */
    private OnStartLoadingMessage loadingListener = new OnStartLoadingMessage() {
        @Override
        public void onStartLoading() {
            showRefreshing();
        }
    };

    /**
     * Installed on the MailList in onCreateView, so the tutorial check runs after each finished
     * layout pass, when row positions are known.
     */
    private MailList.LayoutListener tutorialListener = new TutorialListener();

    /**
     * Created in onCreateView, but attached to the RecyclerView only when an ads response is
     * applied, and detached on manual refresh or context change.
     */
    private BannerDecoration bannerDecoration;

    public void onExpandedChanged(boolean expanded) {
    }

    /**
     * Replaced wholesale by recreateController; other code reaches it through getListController,
     * which rebuilds it when missing.
     */
    MailListController listController;

    @Override
    protected BaseMailMessagesAdapter getMailsAdapter() {
        // Goes through getListController, so asking for the adapter can itself rebuild the
        // controller and start loading.
        return getListController().getMailsAdapter();
    }

    private boolean isAvatarsEnabled() {
        // The default comes from a boolean resource, so the avatar setting counts as on or off per
        // build until the user changes it.
        boolean avatarDefault = getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value);
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "prefs_key_appearance_avatar", avatarDefault);
    }

    /**
     * While the cached field is true the stored flag (default true) is re-read on every call;
     * after it becomes false no further preference reads happen.
     */
    private boolean isEditTutorialPending() {
        if (tutorialEditMenuShown) {
            tutorialEditMenuShown = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("tutorial_edit_menu_key", true);
        }
        return tutorialEditMenuShown;
    }

    private void setTutorialShown(boolean tutorialShown) {
        // Written with commit, so the flag is on disk before the call returns; showEditTutorial
        // passes false to mark the tutorial as no longer pending.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("tutorial_edit_menu_key", tutorialShown).commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host activity does not implement these
        // interfaces, so only compatible activities may host this fragment.
        mailActivity = (AvatarsListener) activity;
        bannerActivity = (ListActivityCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mailActivity = null;
        bannerActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A folder is chosen only if none is current yet; a saved folder id takes precedence over
        // the fragment arguments.
        if (getCurrentFolder() == null) {
            if (savedInstanceState != null) {
                // getLong yields 0 when the key is absent, so a bundle without the id selects
                // folder 0.
                long folderId = savedInstanceState.getLong("extra_folder_id");
                getDataManager3().setFolderId(folderId);
            } else {
                applyArgumentFolder();
            }
        }
        // Required for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mails_list;
    }

    /**
     * Accumulated on-screen time of one banner plus the timestamp of its last measurement;
     * BannerDecoration updates both on every draw.
     */
    private static class DwellTime {
        private long totalMillis;
        private long startMillis;

        private DwellTime(long startMillis) {
            this.startMillis = startMillis;
        }

        public void addElapsed(long millis) {
            totalMillis += millis;
        }

        public long getTotal() {
            return totalMillis;
        }

        public void setStart(long millis) {
            this.startMillis = millis;
        }

        @Override
        public String toString() {
            // Reports the total in seconds, for example 1500 ms becomes "1.5".
            return String.valueOf(totalMillis * 1.0 / 1000.0);
        }
    }

    @Override
    public View.OnClickListener createBannerCloseListener(AdvertisingBanner banner) {
        // Each banner gets its own listener that captures it, so a close click always refers to
        // the banner it was bound with.
        return new BannerCloseListener(banner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Order matters: super.onCreateView supplies the RecyclerView that recreateController
        // hands to the new controller, and the controller must exist before the layout listener
        // and the first ads request.
        setActionBarTitle(getString(R.string.mailbox_incoming));
        updateRefreshListener();
        recreateController();
        MailboxContext mailboxContext = getDataManager3().getMailboxContext();
        // Clears any pending notification for this login and folder, since the list for that
        // folder is now being shown.
        ShowNotificationTask.clearNotification(getActivity(), mailboxContext.getProfile().getLogin(),
                mailboxContext.getFolderId());
        ((MailList) getRecyclerView()).setLayoutListener(tutorialListener);
        // Created before checkBannersDownload because an ads response handled by handleAdsResponse
        // adds this decoration to the RecyclerView.
        bannerDecoration = new BannerDecoration();
        checkBannersDownload();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The mails menu is only inflated while no mail is selected; in selection mode the
        // superclass menu is used alone.
        if (!hasSelectedMails()) {
            inflater.inflate(R.menu.mails, menu);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for later use by recreateController and applySelectedState, which run after this
        // method returns.
        savedState = savedInstanceState;
        refreshTitle();
        // Both registrations are undone in onDestroyView, so they are tied to the view's lifetime
        // rather than the fragment's.
        getDataManager3().registerObserver(folderObserver);
        getDataManager3().addContextChangedListener(contextListener);
        updateCounters();
        peekAdvertising();
        // On a restored view the select-all case wins: it applies the saved state with
        // setSelection and returns early, so setEditMode, the pending selection and
        // onMailsListReady are not reached on that path.
        if (savedState != null) {
            if (savedState.getBoolean("edit_state_select_all")) {
                getListController().getMailsAdapter().setSelection(
                        (BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
                return;
            }
            // A partial selection is rebuilt item by item with restoreSelection instead of the
            // select-all form.
            if (savedState.getBoolean("edit_state")) {
                getListController().getMailsAdapter().restoreSelection(
                        (BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
            }
        }
        // Edit mode follows whatever selection survived restoration: any selected mail turns it
        // on.
        setEditMode(getListController().getMailsAdapter().getSelectedCount() > 0);
        // An id requested by selectMailById before the view existed is applied now and then
        // dropped.
        if (pendingSelectedId != null) {
            selectMailById(pendingSelectedId);
            pendingSelectedId = null;
        }
        ((MailViewListener) getActivity()).onMailsListReady();
    }

    /**
     * Runs when the mailbox context (account or folder) changes and resets the list for the new
     * context before loading it.
     */
    private final DataManager.ContextChangedListener contextListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext context) {
            hideRefreshing();
            // Dwell statistics are flushed before the banners are cleared, because
            // trackBannersShown looks banners up by index in the banners adapter.
            trackVisibleBanners();
            if (getMailsAdapter() != null) {
                getMailsAdapter().deselectAll();
                getMailsAdapter().clearMessages();
            }
            getListController().getBannersAdapter().clearBanners();
            ((BaseMailActivity) getActivity()).clearCallbacks();
            // The decoration is detached here and re-added only when the next ads response is
            // applied.
            MailsFragment.this.removeBannerDecoration();
            // Builds a controller for the new folder id, which also refreshes it and posts a
            // message load.
            recreateController();
            updateCounters();
            refreshAllAds();
            ShowNotificationTask.clearNotification(getActivity(), context.getProfile().getLogin(), context.getFolderId());
        }
    };

    /**
     * Returns true only when arguments exist; the folder id from them defaults to 0 if the key is
     * missing.
     */
    private boolean applyArgumentFolder() {
        Bundle arguments = getArguments();
        boolean applied = false;
        if (arguments != null) {
            long folderId = arguments.getLong("extra_folder_id");
            getDataManager3().setFolderId(folderId);
            applied = true;
        }
        return applied;
    }

    @Override
    protected void refreshAfterAction() {
        // Post-action refreshes go through the controller so the right kind of refresh is used for
        // virtual and ordinary folders.
        getListController().requestUpdateAction();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Every resume asks the controller for a refresh, so returning to the list re-checks the
        // folder.
        requestRefresh();
        bannerActivity.onChangeNotified();
    }

    private void requestRefresh() {
        getListController().requestRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // "edit_state" is true when any mail is selected; select-all mode, item count and
        // selection state are only saved when a mails adapter exists.
        outState.putBoolean("edit_state", this.hasSelectedMails());
        if (getMailsAdapter() != null) {
            outState.putBoolean("edit_state_select_all", getMailsAdapter().isSelectionMode());
            // The item count is read back by recreateController to size the starting offset of a
            // virtual folder after recreation.
            outState.putInt("extra_mails_count", getListController().getMailsAdapter().getItemCount());
            outState.putSerializable("extra_selected_state", getListController().getMailsAdapter().getSelectionState());
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations from onViewCreated and recreateController before the view is
        // torn down.
        getDataManager3().unregisterObserver(folderObserver);
        getDataManager3().removeContextChangedListener(contextListener);
        getListController().unregisterObserver(mailsObserver);
        super.onDestroyView();
    }

    /**
     * Rebuilds when there is no controller or its mails adapter is null; because
     * recreateController also refreshes and loads, a call here can start loading as a side effect.
     */
    private MailListController getListController() {
        if (listController == null || listController.getMailsAdapter() == null) {
            recreateController();
        }
        return listController;
    }

    /**
     * Chooses the controller class from the current folder id, moves the mails observer to it,
     * wires this fragment as item click, selection and mailbox handler, wires the banner click
     * handler, then refreshes and loads.
     */
    private void recreateController() {
        long folderId = getDataManager3().getCurrentFolderId();
        if(listController != null) {
            // The observer is removed from the old controller first so change notifications are
            // not delivered through a discarded controller.
            listController.unregisterObserver(mailsObserver);
        }
        if (MailBoxFolder.isVirtual(folderId)) {
            // The saved item count minus 60, floored at zero, becomes the virtual controller's
            // starting count: a saved 100 gives 40, a saved 30 gives 0, and no saved state gives
            // 0.
            int mailCount = savedState == null ? 0 : savedState.getInt("extra_mails_count");
            int visibleOffset = 60;
            mailCount = Math.max(0, mailCount - visibleOffset);
            listController = new VirtualFolderController(getActivity(), folderId, getRecyclerView(),
                    this, mailCount, this, loadingListener);
        } else {
            listController = new OrdinaryFolderController(getActivity(), folderId, getRecyclerView(),
                    this, this, loadingListener);
        }
        listController.registerObserver(mailsObserver);
        listController.getMailsAdapter().setItemClickListener((Callback) this);
        listController.getMailsAdapter().setSelectionListener((BaseMailMessagesAdapter.SelectionListener) this);
        listController.getBannersAdapter().setClickListener(bannerClickHandler);
        listController.getMailsAdapter().setMailboxHandler((MailboxHandler) this);
        listController.getBannersAdapter().setMailboxCallback(this);
        // Called through getListController, which returns the controller just built as long as its
        // mails adapter is not null.
        getListController().requestRefreshAction();
        // loadMessages only posts a load for non-virtual folders.
        loadMessages();
    }

    /**
     * Holds a selection request made while the view did not exist; onViewCreated applies and
     * clears it.
     */
    private String pendingSelectedId;

    @Override
    public void invoke(BaseMailMessagesAdapter.MailItemViewHolder holder) {
        super.invoke(holder);
        // After the superclass handles the tap, the tapped message's id becomes the highlighted
        // selection.
        selectMailById(listController.getMailsAdapter().getMessage(holder.getItemPosition()).getId());
    }

    /**
     * Before the view exists the id is only stored; otherwise it is applied right away through the
     * mails adapter.
     */
    public void selectMailById(String id) {
        if (getView() == null) {
            pendingSelectedId = id;
        } else {
            // The id is applied only when the activity reports a mail view pane; otherwise null is
            // passed, which leaves no message highlighted.
            getListController().getMailsAdapter().setSelectedMessageId(!isEditMode() ? null : id);
        }
    }

    /**
     * True when the host activity reports a mail view pane, independent of whether any mail is
     * selected.
     */
    private boolean isEditMode() {
        return ((MailViewListener) getActivity()).hasMailViewPane();
    }

    /**
     * The flag defaults to true, so ads are requested on the first view creation and then the flag
     * is stored as false so later creations skip this request.
     */
    private void checkBannersDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        if (prefs.getBoolean("banners_download", true)) {
            refreshAllAds();
            prefs.edit().putBoolean("banners_download", false).commit();
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void setEditMode(boolean value) {
        super.setEditMode(value);
        // Banners are disabled while in edit mode and enabled again when it ends.
        getListController().getBannersAdapter().setEnabledFlag(!value);
    }

    @Override
    protected void loadFolder(int folderId) {
        // Refreshes whatever folder the current controller holds, using the manual refresh path.
        requestManualRefresh();
    }

    private void requestManualRefresh() {
        getListController().requestRefreshActionManual();
    }

    /**
     * Re-applies the saved selection according to the adapter's empty state: 1 restores individual
     * items, 2 applies the select-all state, any other value leaves selection alone; for 1 and 2
     * savedState must be non-null.
     */
    private void applySelectedState() {
        BaseMailMessagesAdapter adapter = getMailsAdapter();
        int state = adapter.getEmptyState();
        if (state == 1) {
            adapter.restoreSelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
        } else if (state == 2) {
            adapter.setSelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
        }
    }

    @Override
    public String formatTitle(int selected, int total) {
        // The controller builds the title so virtual and ordinary folders can word the
        // selected/total count differently.
        return getListController().buildEditModeTitle(selected, total);
    }

    @Override
    public void onSearchUpdated(MailboxSearch search, int strategy) {
        // The search result arrives later through SearchResultEvent; banner delegates are cleared
        // and ads refreshed right away.
        executeEvent(new SearchResultEvent(this, search, strategy));
        getListController().getBannersAdapter().clearDelegates();
        refreshAllAds();
    }

    /**
     * Both applyResult and onComplete go to handleSearchResult on the event's own fragment;
     * intermediate command results are ignored and cancellation reports true.
     */
    private static class SearchResultEvent extends SearchMailsFragment.RefreshSearchResult {
        protected SearchResultEvent(MailsFragment fragment, MailboxSearch search, int strategy) {
            super(fragment, search, strategy);
        }

        @Override
        public void applyResult(MailsAbstractFragment fragment, MailCommand command) {
            deliverSearchResult((MailsFragment) fragment, command);
        }

        @Override
        public void onCommandDone(MailCommand command, Object data) {
        }

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            deliverSearchResult((MailsFragment) fragment, command);
        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        public void deliverSearchResult(MailsFragment fragment, MailCommand command) {
            ((MailsFragment) getFragment()).handleSearchResult((SearchMailsCommand) command);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Order on pause: dwell statistics are written and dwell times cleared, an ads statistics
        // sync is requested, quick actions are reset, and only then is the fragment marked paused.
        trackVisibleBanners();
        requestAdvertisingSync();
        refreshQuickActions();
        paused = true;
    }

    @Override
    public void onSelectionCleared() {
        // Clearing the whole selection also closes the open mail view in the activity.
        getActivityCallbacks().closeMailView();
    }

    @Override
    public void onSelectionCountChanged(int selected, int total) {
        super.onSelectionCountChanged(selected, total);
        ((ChangeNotifier) getActivity()).onSelectionCountChanged(selected, total);
    }

    /**
     * Shows the tutorial only while it is pending, avatars are enabled and the fragment is
     * resumed, and only when avatar points for the second and third visible rows are both found;
     * otherwise it is retried on the next layout pass.
     */
    private void showEditTutorial() {
        if (isEditTutorialPending() && isAvatarsEnabled() && !paused) {
            EditModeTutorialView.AvatarsSize size = BaseSettingsActivity.isLargeAvatars(getActivity()) ? EditModeTutorialView.AvatarsSize.LARGE : EditModeTutorialView.AvatarsSize.SMALL;
            Point leftPoint = getAvatarPosition(1);
            Point rightPoint = getAvatarPosition(2);
            if (leftPoint != null && rightPoint != null) {
                mailActivity.showAvatars(new EditModeTutorialView.AvatarsParams(leftPoint, rightPoint, size));
                setTutorialShown(false);
            }
        }
    }

    /**
     * Offset from the first visible row; the layout manager must hold more children than the
     * offset, so offset 2 needs at least 3 children, and rows that are not QuickActionView, such
     * as banners, yield null.
     */
    private Point getAvatarPosition(int position) {
        LinearLayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null && layoutManager.getChildCount() > position) {
            View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition() + position);
            if (view instanceof QuickActionView) {
                return getAvatarPointForView((QuickActionView) view);
            }
        }
        return null;
    }

    /**
     * Both locations are window coordinates, so subtracting gives the checkbox position inside the
     * list: a checkbox at (40, 300) in a list at (0, 120) gives (40, 180).
     */
    private Point getAvatarPointForView(QuickActionView view) {
        View avatar = view.findViewById(R.id.checkbox);
        int[] listPosition = new int[2];
        int[] avatarPosition = new int[2];
        getRecyclerView().getLocationInWindow(listPosition);
        avatar.getLocationInWindow(avatarPosition);
        return new Point(avatarPosition[0] - listPosition[0], avatarPosition[1] - listPosition[1]);
    }

    @Override
    public void refreshQuickActions() {
        super.refreshQuickActions();
        if (getRecyclerView().getAdapter() != null) {
            // Unwraps the adapter chain EndlessAdapter, then BannersAdapterWrapper, then its
            // second adapter, which must be a QuickActionAdapter or the cast fails.
            QuickActionAdapter adapter = (QuickActionAdapter) ((BannersAdapterWrapper)
                    ((EndlessAdapter) getRecyclerView().getAdapter()).getWrappedAdapter())
                    .getSecondAdapter();
            adapter.resetQuickActions();
        }
    }

    /**
     * Always hides the refresh indicator; when the result is not an ErrorResult it shows a toast
     * if there is no network or the result is an auth or timeout result, falls back to folder 0 if
     * the folder was not found, and otherwise re-enables refresh and posts a folder count check.
     */
    private void handleCommandResult(MailCommand command) {
        hideRefreshing();
        if (!(command.getResult() instanceof CommandResult.ErrorResult)) {
            if (!NetworkUtils.isNetworkAvailable(getActivity()) || command.getResult() instanceof CommandResult.AuthResult || command.getResult() instanceof CommandResult.TimeoutResult) {
                Toast.makeText(getActivity(), getString(R.string.checknew_completed_with_error), Toast.LENGTH_SHORT).show();
            } else if (command.getResult() instanceof CommandResult.FolderNotFoundResult) {
                getDataManager3().setFolderId(0L);
            } else {
                getRefreshCallback().enableRefresh();
                executeEvent(new FolderMessagesCountEvent(this));
            }
        }
    }

    /**
     * Applies a search command to the list: paging stays on only while the total exceeds what was
     * fetched, so a total of 120 with 50 fetched keeps loading on, and 50 of 50 turns it off.
     */
    private void handleSearchResult(SearchMailsCommand command) {
        handleCommandResult(command);
        BaseMailMessagesAdapter messageContentAdapter = getListController().getMailsAdapter();
        EndlessAdapter endlessAdapter = getListController().getEndlessAdapter();
        endlessAdapter.setLoadingEnabled(command.getTotalCount() > command.getMessages().size());
        ((BannersAdapterWrapper) endlessAdapter.getWrappedAdapter()).setIds(getMessageIds(command.getMessages()));
        messageContentAdapter.setMessages(command.getMessages());
        // Runs the inject-failure check against the total count, then restores any saved
        // selection.
        trackInjectFailure(command.getTotalCount());
        applySelectedState();
    }

    /**
     * Handles only successful AdvertisingCommand results; settings and statistic are stored even
     * when the content is stale, but banners are applied only if the last refresh is within the
     * past hour.
     */
    private void handleAdsResponse(MailCommand<?, ?> command) {
        if (command instanceof AdvertisingCommand) {
            if (ServerCommandBase.statusOK(command.getResult())) {
                EndlessAdapter endlessAdapter = getListController().getEndlessAdapter();
                AdvertisingContent chunk = ((AdvertisingCommand) command).getAdvertisingContent();
                getDataManager3().setAdsSettings(chunk.getSettings());
                getDataManager3().setAdsStatistic(chunk.getAdvertisingStatistic());
                if (!isAdsExpired()) {
                    BannersAdapterWrapper wrapper = (BannersAdapterWrapper) endlessAdapter.getWrappedAdapter();
                    // Banners the user already closed are passed to the wrapper by index, so it
                    // can leave them out of the list.
                    List<Integer> closedIndexes = findClosedBannerIndexes(new ArrayList<>(chunk.getBanners()));
                    wrapper.setAdSettings(chunk.getSettings(), chunk.getBanners().size(), closedIndexes);
                    getListController().getBannersAdapter().setContent(chunk);
                    trackVisibleBanners();
                    // The decoration is attached only after banner content is set, so dwell
                    // tracking starts with the banners present.
                    addBannerDecoration();
                    endlessAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Collects positions of banners whose close timestamp is non-zero: timestamps [0, t, 0] give
     * [1].
     */
    private List<Integer> findClosedBannerIndexes(List<AdvertisingBanner> banners) {
        List<Integer> closedIndexes = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            if (banners.get(i).getCloseTimestamp() != 0) {
                closedIndexes.add(i);
            }
        }
        return closedIndexes;
    }

    @Override
    public void loadMessages() {
        long folderId = getDataManager3().getCurrentFolderId();
        // Virtual folder ids never post a LoadMessagesEvent from here.
        if (!getDataManager3().isVirtualFolderId(folderId)) {
            executeEvent(new LoadMessagesEvent(this, folderId));
        }
    }

    @Override
    public void checkNewMessages(int countNewMessages) {
        // The count of new messages is passed to CheckNewMessagesEvent as its pages count, with a
        // manual initiator.
        executeEvent(new CheckNewMessagesEvent(this, countNewMessages, getDataManager3().getCurrentFolderId(), RequestInitiator.MANUAL));
    }

    @Override
    public void refreshStandard() {
        // Same event as refreshManual, differing only in the STANDARD initiator; it has no ads
        // side effects.
        executeEvent(new RefreshMailsEvent(this, getDataManager3().getCurrentFolderId(), RequestInitiator.STANDARD));
    }

    @Override
    public void refreshManual() {
        executeEvent(new RefreshMailsEvent(this, getDataManager3().getCurrentFolderId(), RequestInitiator.MANUAL));
        // A manual refresh also clears banner delegates, re-requests ads and detaches the
        // decoration until the next ads response re-adds it.
        getListController().getBannersAdapter().clearDelegates();
        refreshAllAds();
        removeBannerDecoration();
    }

    @Override
    public void loadMore() {
        // Pages further into the current folder; results are applied by the MailsPageLoader base
        // through the adapters returned below.
        executeEvent(new LoadMoreEvent(this, getDataManager3().getCurrentFolderId()));
    }

    /**
     * A new chunk is requested only when due, while a peek at stored content is posted every time;
     * both still depend on isAdsAllowed.
     */
    private void refreshAllAds() {
        requestNewChunkIfNeeded();
        peekAdvertising();
    }

    private void requestNewChunkIfNeeded() {
        if (isAdsRefreshNeeded()) {
            // Completion of this event comes back through handleAdsResponse.
            dispatchAccessEvent(new AdvertisingChunkEvent(this));
        }
    }

    private void peekAdvertising() {
        dispatchAccessEvent(new PeekAdvertisingEvent(this));
    }

    private void dispatchAccessEvent(BaseMailsAccessEvent event) {
        // Ads events are dropped silently when ads are not allowed.
        if (isAdsAllowed()) {
            executeEvent(event);
        }
    }

    /**
     * The banner index is looked up before removal; dwell statistics are written without clearing
     * the others, and then only this banner's dwell entry is dropped.
     */
    private void onBannerClosed(AdvertisingBanner banner) {
        BannersAdapterWrapper wrapper = (BannersAdapterWrapper) getListController().getEndlessAdapter().getWrappedAdapter();
        BannersAdapter bannersAdapter = getListController().getBannersAdapter();
        int index = bannersAdapter.indexOfBanner(banner);
        wrapper.removeAt(index);
        bannersAdapter.notifyDataSetChanged();
        getDataManager3().markBannersInvisible(banner);
        trackBannersShown(false);
        bannerDecoration.forgetBanner(index);
    }

    /**
     * A close click records the closed-by-user tracking URLs, removes the banner from the list,
     * redraws, and requests an ads statistics sync.
     */
    private class BannerCloseListener implements View.OnClickListener {
        private final AdvertisingBanner banner;

        private BannerCloseListener(AdvertisingBanner banner) {
            this.banner = banner;
        }

        public AdvertisingBanner getBanner() {
            return banner;
        }


        @Override
        public void onClick(View v) {
            EndlessAdapter endlessAdapter = getListController().getEndlessAdapter();
            List<AdvertisingUrl> urls = AdvertisingFactory.getInstance().getTrackingUrlsByActionType(getBanner(),
                    AdvertisingBannerStatistic.ActionType.CLOSEDBYUSER);
            getDataManager3().insertAdvertisingStatistic(urls);
            onBannerClosed(getBanner());
            endlessAdapter.notifyDataSetChanged();
            requestAdvertisingSync();
        }
    }

    /**
     * For every banner whose accumulated dwell is at least 500 ms, stores its shown-on-scroll
     * tracking URLs; without withClear the dwell times are kept, so a later call reports the same
     * banners again.
     */
    private void trackBannersShown(boolean withClear) {
        Set<Integer> bannerIndexes = bannerDecoration.getLongVisibleBanners();
        Iterator<Integer> i = bannerIndexes.iterator();
        while (i.hasNext()) {
            int index = i.next();
            AdvertisingBanner banner = getListController().getBannersAdapter().getBanner(index);
            List<AdvertisingUrl> urls = AdvertisingFactory.getInstance().getTrackingUrlsByActionType(banner,
                    AdvertisingBannerStatistic.ActionType.SHOWNONSCROLL);
            getDataManager3().insertAdvertisingStatistic(urls);
        }
        if (withClear) {
            clearBannerDecoration();
        }
    }

    private void trackVisibleBanners() {
        trackBannersShown(true);
    }

    /**
     * Needs a current profile; builds an Account from the login and the account type used here and
     * requests a manual, expedited sync for the advertising authority.
     */
    private void requestAdvertisingSync() {
        MailboxProfile profile = getDataManager3().getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle params = new Bundle();
            params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            getDataManager3().requestSync(account, "com.my.mailbox.content.advertising", params);
        }
    }

    private void clearBannerDecoration() {
        bannerDecoration.clearVisibleTimes();
    }

    private void addBannerDecoration() {
        getRecyclerView().addItemDecoration(bannerDecoration);
    }

    private void removeBannerDecoration() {
        // Item decorations are invalidated before this decoration is detached.
        getRecyclerView().invalidateItemDecorations();
        getRecyclerView().removeItemDecoration(bannerDecoration);
    }

    private boolean isAdsAllowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Ads need both a stored boolean preference (true when unset) and permission for the
        // current folder.
        return prefs.getBoolean("dont_use_this_password_jgeVjtimgjvjxm", true) && getDataManager3().isCurrentFolderAdsAllowed();
    }

    /**
     * A refresh is needed when no settings are stored yet or when the TTL period since the last
     * refresh has passed.
     */
    private boolean isAdsRefreshNeeded() {
        AdvertisingSettings settings = getDataManager3().getAdsSettings();
        return settings == null || isRefreshDue(settings.getBannerTtl(), settings.getLastRefresh());
    }

    /**
     * Stale when the last refresh is more than one hour old; with no settings stored the content
     * is never treated as stale here.
     */
    private boolean isAdsExpired() {
        AdvertisingSettings settings = getDataManager3().getAdsSettings();
        return settings != null && isOlderThanHour(settings.getLastRefresh());
    }

    /**
     * The TTL is multiplied by 1000 and added to the last update, then compared with the current
     * time in milliseconds: TTL 300 with last update 1,000,000 gives 1,300,000, so a refresh is
     * due once the clock passes that.
     */
    private boolean isRefreshDue(long ttl, long lastUpdate) {
        long aliveSeconds = ttl * 1000;
        long aliveUntil = aliveSeconds + lastUpdate;
        return aliveUntil < System.currentTimeMillis();
    }

    /**
     * 60 * 60 * 1000 is 3,600,000 ms, so a last update 3,600,001 ms ago counts as older than an
     * hour.
     */
    private boolean isOlderThanHour(long lastUpdate) {
        return System.currentTimeMillis() - lastUpdate > 60 * 60 * 1000;
    }


    /**
     * When ads settings exist and the letter count is below their letter injection minimum, the
     * inject-fail URL is stored as a statistic: with a minimum of 5, a count of 3 records it and a
     * count of 5 does not.
     */
    private void trackInjectFailure(int letterCount) {
        if (getDataManager3().getAdsSettings() != null
                && letterCount < getDataManager3().getAdsSettings().getLetterInjectionMin()) {
            AdvertisingFactory factory = AdvertisingFactory.getInstance();
            String url = getDataManager3().getAdsStatistic().getInjectFailUrl();
            getDataManager3().insertAdvertisingStatistic(factory.createCollection(url));
        }
    }

    /**
     * Base for the two ads events: access is forwarded to performAccess, and completion sends the
     * command to handleAdsResponse of the fragment held by the event.
     */
    private abstract static class BaseMailsAccessEvent extends FragmentAccessEvent {
        protected BaseMailsAccessEvent(MailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            performAccess(holder);
        }

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            deliverResult((MailsFragment) fragment, command);
        }

        public void deliverResult(MailsFragment fragment, MailCommand command) {
            ((MailsFragment) getFragment()).handleAdsResponse(command);
        }

        protected abstract void performAccess(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;
    }

    /**
     * Asks the data manager for the ads content it already has, without forcing a new chunk.
     */
    private static class PeekAdvertisingEvent extends BaseMailsAccessEvent {
        protected PeekAdvertisingEvent(MailsFragment fragment) {
            super(fragment);
        }

        @Override
        protected void performAccess(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManager().peekAdvertisingContent(this);
        }
    }

    /**
     * Asks the data manager to fetch a new ads chunk; posted only when isAdsRefreshNeeded is true.
     */
    private static class AdvertisingChunkEvent extends BaseMailsAccessEvent {
        protected AdvertisingChunkEvent(MailsFragment fragment) {
            super(fragment);
        }

        @Override
        protected void performAccess(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManager().requestNewAdvertisingChunk(this);
        }
    }

    /**
     * Reads the current folder and runs the inject-failure check on its message count; a missing
     * folder counts as 0, and the event marks itself complete.
     */
    private static class FolderMessagesCountEvent extends FragmentAccessEvent<MailsFragment> {
        protected FolderMessagesCountEvent(MailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            MailBoxFolder folder = getDataManager().getFolder(holder,
                    getDataManager().getCurrentFolderId());
            int letterCount = folder == null ? 0 : folder.getMessagesCount();
            ((MailsFragment) getFragment()).trackInjectFailure(letterCount);
            onEventComplete();
        }
    }

    /**
     * A banner counts as shown once its accumulated dwell reaches 500 ms: 499 ms does not pass,
     * 500 ms does.
     */
    private static class DwellThresholdPredicate implements Predicate<Map.Entry<Integer, DwellTime>> {
        @Override
        public boolean apply(Map.Entry<Integer, DwellTime> entry) {
            return isLongVisible(entry);
        }

        public boolean isLongVisible(Map.Entry<Integer, DwellTime> entry) {
            return entry.getValue().getTotal() >= 500L;
        }
    }

    /**
     * Measures how long each banner stays visible while the list is drawn.
     */
    private class BannerDecoration extends RecyclerView.ItemDecoration {
        /**
         * Keyed by the banner index returned by the wrapper's getCountAt, not by adapter position.
         */
        private final Map<Integer, DwellTime> visibleTimes = new HashMap<>();

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            recordVisibleBanners();
            updateVisibleDuration();
            showBannerAtEnd();
        }

        /**
         * If the wrapper's deleteItem returns true for the last visible position, the banner at
         * the wrapper's index for that position is refreshed in the banners adapter.
         */
        private void showBannerAtEnd() {
            int position = getLayoutManager().findLastVisibleItemPosition();
            if (getEndlessAdapter().deleteItem(position)) {
                int index = getEndlessAdapter().getIndexAt(position);
                listController.getBannersAdapter().refreshItem(index);
            }
        }

        /**
         * Position 0 and positions at or beyond the wrapper's item count are never treated as
         * banners; other positions are decided by the wrapper's addItem.
         */
        private boolean isBannerPosition(int position) {
            return position != 0 && position < getEndlessAdapter().getItemCount()
                    && getEndlessAdapter().addItem(position);
        }

        private BannersAdapterWrapper getEndlessAdapter() {
            return (BannersAdapterWrapper) MailsFragment.this.getListController().getEndlessAdapter().getWrappedAdapter();
        }

        /**
         * Returns -1 when the wrapper holds no items; otherwise the wrapper maps the position with
         * getCountAt.
         */
        private int getBannerPositionFor(int rawPosition) {
            return getEndlessAdapter().getItemCount() == 0
                    ? -1 : getEndlessAdapter().getCountAt(rawPosition);
        }

        /**
         * Takes the wrapper's getFlagsAt value for a stored key and requires it to be non -1 and
         * within the mostly visible range.
         */
        private boolean isInVisibleRange(int rawPosition) {
            int value = getEndlessAdapter().getFlagsAt(rawPosition);
            return value != -1 && value >= firstFullyVisible() && value <= lastFullyVisible();
        }

        /**
         * Compares the visible height of the row at value with that of the row at compareTo, as a
         * percentage: 20 px against 400 px is 5% and passes a threshold of 5, 19 px is 4.75% and
         * fails; a row that is not laid out fails.
         */
        private boolean isViewVisibleEnough(int value, int compareTo, int percent) {
            View view = getLayoutManager().findViewByPosition(value);
            if (view != null) {
                Rect topBounds = new Rect();
                view.getLocalVisibleRect(topBounds);
                Rect bottomBounds = new Rect();
                getLayoutManager().findViewByPosition(compareTo).getLocalVisibleRect(bottomBounds);
                double visiblePercent = topBounds.height() * 1.0 / bottomBounds.height() * 100.0;
                if (visiblePercent >= percent) return true;
            }
            return false;
        }

        private int firstFullyVisible() {
            int firstVisible = getLayoutManager().findFirstVisibleItemPosition();
            // A first row showing under 5% of the middle row's visible height is skipped, so first
            // visible 3 becomes 4.
            return !isViewVisibleEnough(firstVisible, middlePosition(), 5) ? ++firstVisible : firstVisible;
        }

        private int lastFullyVisible() {
            int lastVisible = getLayoutManager().findLastVisibleItemPosition();
            // Likewise a barely visible last row is dropped, so last visible 9 becomes 8.
            return !isViewVisibleEnough(lastVisible, middlePosition(), 5) ? --lastVisible : lastVisible;
        }

        private int middlePosition() {
            // Integer division: first 3 and last 9 give 6, first 3 and last 8 give 5.
            return  (getLayoutManager().findFirstVisibleItemPosition()
                    + getLayoutManager().findLastVisibleItemPosition()) / 2;
        }

        /**
         * Only banners without an entry get one, starting at the current time, so a new banner
         * accumulates nothing until the next draw.
         */
        private void recordVisibleBanners() {
            int start = firstFullyVisible();
            int end = lastFullyVisible();
            for (int i = start; i <= end; i++) {
                int flags = i;
                if (isBannerPosition(flags)) {
                    flags = getBannerPositionFor(flags);
                    if (visibleTimes.get(flags) == null) {
                        DwellTime metrics = new DwellTime(System.currentTimeMillis());
                        visibleTimes.put(flags, metrics);
                    }
                }
            }
        }

        /**
         * Adds the time since the last measurement only while the banner is in range, but resets
         * the start on every pass, so time off screen is never added: draws at 1000 and 1016 ms
         * add 16 ms.
         */
        private void updateVisibleDuration() {
            for (Map.Entry<Integer, DwellTime> pair : visibleTimes.entrySet()) {
                DwellTime metrics = visibleTimes.get(pair.getKey());
                if (isInVisibleRange(pair.getKey())) {
                    long currentTimeMillis = metrics.startMillis;
                    metrics.addElapsed(System.currentTimeMillis() - currentTimeMillis);
                }
                metrics.setStart(System.currentTimeMillis());

            }
        }

        private Set<Integer> getLongVisibleBanners() {
            return filterEntries(visibleTimes.entrySet(), new DwellThresholdPredicate());
        }

        /**
         * Returns a new set of the keys that pass the predicate; the map itself is not changed.
         */
        private Set<Integer> filterEntries(Set<Map.Entry<Integer, DwellTime>> unfiltered, Predicate<Map.Entry<Integer, DwellTime>> predicate) {
            Set<Integer> keys = new HashSet<>();
            for (Map.Entry<Integer, DwellTime> entry : unfiltered) {
                if (predicate.apply(entry)) {
                    keys.add(entry.getKey());
                }
            }
            return keys;
        }

        private void clearVisibleTimes() {
            visibleTimes.clear();
        }

        /**
         * Autoboxes the index, so the matching Integer key is removed.
         */
        private void forgetBanner(int index) {
            visibleTimes.remove(index);
        }
    }

    private class TutorialListener implements MailList.LayoutListener {
        @Override
        public void onLayoutFinished() {
            // Runs after each layout pass, when row views and their window positions can be
            // measured.
            showEditTutorial();
        }
    }

    /**
     * Shared by both observers: any change updates counters and, if the current folder id no
     * longer exists, switches to folder 0.
     */
    private class FolderResourceObserver extends ResourceObserver {
        public FolderResourceObserver(String... uriStrings) {
            super(uriStrings);
        }

        @Override
        public void onChanged() {
            updateCounters();
            if (!getDataManager3().isFolderWithCurrentIdExist(getCurrentFolderId2())) {
                getDataManager3().setFolderId(0L);
            }
        }
    }

    /**
     * Completion goes to handleCommandResult; cancellation hides the refresh indicator and reports
     * false.
     */
    private static class RefreshMailsEvent extends RefreshHeadersAccessEvent {

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            deliverRefreshResult((MailsFragment) fragment, command);
        }

        protected RefreshMailsEvent(MailsFragment fragment, long folderId, RequestInitiator initiator) {
            super(fragment, folderId, initiator);
        }

        public void deliverRefreshResult(MailsFragment fragment, MailCommand command) {
            ((MailsFragment) getFragment()).handleCommandResult(command);
        }

        @Override
        public boolean onCancelled() {
            ((MailsFragment) getFragment()).hideRefreshing();
            return false;
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return ((MailsFragment) getFragment()).getMailsAdapter();
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return ((MailsFragment) getFragment()).getListController().getEndlessAdapter();
        }
    }

    /**
     * Loads messages of an ordinary folder; loaded message ids are handed to the banner wrapper,
     * and once the event is accessed a standard refresh is posted.
     */
    private static class LoadMessagesEvent extends MessagesLoadEvent<MailsFragment> {

        protected LoadMessagesEvent(MailsFragment fragment, long folderId) {
            super(fragment, folderId);
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getMessagesAdapter();
        }

        @Override
        protected void onMessagesLoaded(List<MailMessage> result) {
            ((BannersAdapterWrapper) getEndlessAdapter().getWrappedAdapter())
                    .setIds(((MailsFragment) getFragment()).getMessageIds(result));
        }

        protected MailboxContentAdapter getMessagesAdapter() {
            return (MailboxContentAdapter) getFragment().getMailsAdapter();
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return ((MailsFragment) getFragment()).getListController().getEndlessAdapter();
        }

        @Override
        public void onAccessed() {
            getFragment().refreshStandard();
        }
    }

    /**
     * Pages the current folder using this fragment's mails and endless adapters.
     */
    private static class LoadMoreEvent extends MailsPageLoader<MailsFragment> {

        protected LoadMoreEvent(MailsFragment fragment, long folderId) {
            super(fragment, folderId);
        }

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getFragment().getMailsAdapter();
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return ((MailsFragment) getFragment()).getListController().getEndlessAdapter();
        }

    }

    /**
     * Unlike the other events, completion is handled by the MailboxContentAdapter's
     * handleCommandResult rather than by the fragment.
     */
    private static class CheckNewMessagesEvent extends ru.pelraro.fragments.mailbox.ManualRefreshEvent {

        @Override
        protected BaseMailMessagesAdapter getMailsAdapter() {
            return getContentAdapter();
        }

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            deliverPageResult((MailsFragment) fragment, command);
        }

        protected CheckNewMessagesEvent(MailsFragment fragment, int pagesCount, long folderId, RequestInitiator initiator) {
            super(fragment, pagesCount, folderId, initiator);
        }

        public void deliverPageResult(MailsFragment fragment, MailCommand command) {
            getContentAdapter().handleCommandResult(command);
        }

        protected MailboxContentAdapter getContentAdapter() {
            return (MailboxContentAdapter) ((MailsFragment) getFragment()).getMailsAdapter();
        }

        @Override
        protected EndlessAdapter getEndlessAdapter() {
            return ((MailsFragment) getFragment()).getListController().getEndlessAdapter();
        }
    }


    private class BannerClickListener implements Callback<BannersAdapter.BannerViewHolder> {
        @Override
        public void invoke(BannersAdapter.BannerViewHolder viewHolder) {
            // The holder's view type is used as the banner index in the banners adapter.
            int viewType = viewHolder.getViewType();
            BannersAdapter bannersAdapter = getListController().getBannersAdapter();
            AdvertisingBanner banner = bannersAdapter.getBanner(viewType);
            AdvertisingFactory factory = AdvertisingFactory.getInstance();
            // Click tracking URLs plus the banner's track link are stored before the store page is
            // opened.
            List<AdvertisingUrl> urls = factory.getTrackingUrlsByActionType(banner, AdvertisingBannerStatistic.ActionType.CLICK);
            urls.add(factory.createUrl(banner.getTrackLink()));
            getDataManager3().insertAdvertisingStatistic(urls);
            String marketLink = buildMarketLink(banner.getExternId());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
            getActivity().startActivity(intent);
            getListController().getEndlessAdapter().notifyDataSetChanged();
            requestAdvertisingSync();
        }

        /**
         * Uses the native store link template if a package named com.android.vending is installed,
         * then tries com.google.market, and falls back to the web link template; getPackageInfo
         * signals absence with NameNotFoundException.
         */
        private String buildMarketLink(String packageName) {
            String link;
            try {
                getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
                link = formatLink(getResources().getString(R.string.play_market_native_link_template),
                        packageName);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    getActivity().getPackageManager().getPackageInfo("com.google.market", 0);
                    link = formatLink(getResources().getString(R.string.play_market_native_link_template),
                            packageName);
                } catch (PackageManager.NameNotFoundException e1) {
                    link = formatLink(getResources().getString(R.string.play_market_web_link_template),
                            packageName);
                }
            }
            return link;
        }

        private String formatLink(String format, String packageName) {
            // The package name fills the single format argument of the chosen template.
            return String.format(format, packageName);
        }
    }
}
