/*
 * Base fragment for a mail list screen. It builds a swipe-to-refresh RecyclerView whose first row
 * sits below the host's header, and keeps the toolbar, title, unread counter and options menu in
 * step with the list's selection. Selection changes arrive through onSelectionCountChanged, which
 * turns edit mode on or off and re-runs the title and counter updates, while onPrepareOptionsMenu
 * trims the menu by the selected messages' read and flag states. Row and toolbar actions go
 * through MailIdsClickListener subclasses that either open a dialog targeted at this fragment or
 * run a mark event through executeEvent. Dialog results come back in onActivityResult, which
 * clears the selection and calls refreshAfterAction. Subclasses supply the layout, adapter, title
 * format and the load and refresh steps, and the toolbar hooks added in onResume are removed in
 * onPause.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.BaseProgressDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveMailWorkDialog;
import ru.pelraro.ctrl.dialogs.MoveToBinDialog;
import ru.pelraro.ctrl.dialogs.RequestsCodes;
import ru.pelraro.ctrl.dialogs.RestoreFromTrashDialogFactory;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.Callback;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.view.CounterView;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.ui.ActionModeToggleListener;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.MailViewListener;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.StringValueListener;
import ru.pelraro.ui.ToolbarHost;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.FlurryEvent;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

/**
 * Implements Callback so the list adapter can ask it for quick-action click listeners and for
 * opening a tapped mail, and BackPressHandler so a back press clears a selection before the host
 * sees it.
 */
@Log.LogConfig(logTag = "MailsAbstractFragment", logLevel = Log.Level.V)
public abstract class MailsAbstractFragment extends AbstractAccessFragment implements Callback<BaseMailMessagesAdapter.MailItemViewHolder>, MailboxHandler, ChangeNotifier, BackPressHandler {

    private final static Log log = Log.getLog(MailsAbstractFragment.class);
    /**
     * Host activity, cast in onAttach and cleared in onDetach; getRefreshOffset and the other
     * users of this field need the fragment attached.
     */
    protected MailViewListener activityCallbacks;
    protected SimpleAccessor accessor2;
    /**
     * Shared data manager taken from the application object in onCreate; the current folder id,
     * folder lookups and unread counts all come from it.
     */
    private CommonDataManager dataManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Created lazily by getRefreshCallback and installed by updateRefreshListener, where it
     * replaces pullRefreshListener.
     */
    private RefreshListener refreshCallback;
    /**
     * Toolbar controller held only between onResume and onPause, and null otherwise.
     */
    private ActionBarController scrollHelper;
    /**
     * Memoized by getEdgeChecker so onPause passes removeScrollStateChecker the very instance that
     * createScrollListener added.
     */
    private ActionBarController.ScrollStateChecker edgeChecker;
    private View rootView;
    /**
     * Memoized by getAnimatorProvider so onPause removes the same provider that onResume added.
     */
    private ActionBarController.AnimatorProvider animatorProvider;
    /**
     * Listener installed in onCreateView before any data load; it only resets quick actions and
     * does not reload. reloadData swaps in RefreshListener.
     */
    private final SwipeRefreshLayout.OnRefreshListener pullRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The adapter set on the list must itself be a QuickActionAdapter, or this cast throws
            // ClassCastException.
            QuickActionAdapter adapter = (QuickActionAdapter) recyclerView.getAdapter();
            adapter.resetQuickActions();
        }
    };

    /**
     * Given to the MailList in onCreateView; scrolling is refused while any mail is selected.
     */
    private final MailList.ScrollGuard scrollGuard = new MailList.ScrollGuard() {

        @Override
        public boolean canScroll() {
            return !hasSelectedMails();
        }
    };


    /**
     * Callback factory methods each forward to the matching create...Listener method, so a
     * subclass that overrides a listener builder changes the adapter's quick actions too.
     */
    @Override
    public View.OnClickListener createFlagAction(MarkMessageCommand.MARK_OPERATION operation, String[] mailIds) {
        return createMarkOperationListener(operation, mailIds);
    }

    @Override
    public View.OnClickListener createDeleteAction(String[] mailIds) {
        return createDeleteListener(mailIds);
    }

    @Override
    public View.OnClickListener createUnreadAction(MarkMessageCommand.MARK_OPERATION operation, String[] mailIds) {
        // The read/unread quick action uses the same mark path as flagging but logs a read event
        // instead of a flag event.
        return createUnmarkOperationListener(operation, mailIds);
    }

    @Override
    public View.OnClickListener createSpamAction(String[] mailIds) {
        return createSpamListener(mailIds);
    }

    @Override
    public View.OnClickListener createUnspamAction(String[] mailIds) {
        return createNotSpamListener(mailIds);
    }

    @Override
    public View.OnClickListener createMoveAction(String[] mailIds) {
        return createMoveListener(mailIds);
    }

    @Override
    public View.OnClickListener createArchiveAction(String[] mailIds) {
        return createArchiveListener(mailIds);
    }

    /**
     * Pull-to-refresh listener used after the first data load. A pull resets quick actions, asks
     * the subclass for fresh mail through refreshFolder, logs the update and clears the enabled
     * flag; enableRefresh sets the flag back.
     */
    protected class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        private boolean enabled = true;

        public void enableRefresh() {
            setRefreshEnabled(true);
        }

        private void setRefreshEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onRefresh() {
            refreshQuickActions();
            refreshFolder();
            Flurry.messageListUpdate();
            setRefreshEnabled(false);
        }

    }


    /**
     * Delete action: the stored analytics event (which getMailIds() returns) and the ids go to
     * showMoveToTrashDialog, which picks a move-to-trash or a restore dialog by the current
     * folder.
     */
    public final class DeleteClickListener extends EventClickListener<FlurryEvent> {

        public DeleteClickListener(FlurryEvent event, String... mailIds) {
            super(event, mailIds);
        }

        @Override
        public void execute(String... mailIds) {
            showMoveToTrashDialog(getMailIds(), mailIds);
        }

    }

    /**
     * Spam action: passes the event and ids to showMarkSpamDialog, which opens the sender-check
     * dialog.
     */
    public class SpamClickListener extends EventClickListener<FlurryEvent> {

        public SpamClickListener(FlurryEvent event, String... mailIds) {
            super(event, mailIds);
        }

        @Override
        public void execute(String... mailIds) {
            showMarkSpamDialog(getMailIds(), mailIds);
        }

    }

    /**
     * Its constructor is private, so only this fragment creates it, through createNotSpamListener
     * and the toolbar's unspam item.
     */
    public class NotSpamClickListener extends EventClickListener<FlurryEvent> {

        private NotSpamClickListener(FlurryEvent event, String... mailIds) {
            super(event, mailIds);
        }

        @Override
        public void execute(String... mailIds) {
            showMarkNoSpamDialog(getMailIds(), mailIds);
        }
    }

    /**
     * Move action: opens the folder picker through showFolderSelectionDialog, using a
     * move-specific event type.
     */
    public final class MoveClickListener extends EventClickListener<Flurry.BaseActionMoveEvent> {

        public MoveClickListener(Flurry.BaseActionMoveEvent event, String... mailIds) {
            super(event, mailIds);
        }

        @Override
        public void execute(String... mailIds) {
            showFolderSelectionDialog(getMailIds(), mailIds);
        }

    }

    public class ArchiveClickListener extends EventClickListener<FlurryEvent> {

        public ArchiveClickListener(FlurryEvent event, String... mailIds) {
            super(event, mailIds);
        }

        /**
         * Archive asks for no confirmation: the work dialog that moves the ids into the archive
         * folder opens at once, and the event's execute() then runs.
         */
        @Override
        public void execute(String... mailIds) {
            showArchiveCompleteDialog(mailIds);
            getMailIds().execute();
        }

    }

    /**
     * Marks mail as read, unread, flagged or unflagged through the data manager. Being static, it
     * holds no implicit reference to an outer fragment and reaches one only through
     * FragmentAccessEvent.
     */
    private static class MarkMessagesEvent extends FragmentAccessEvent {

        private final MarkMessageCommand.MARK_OPERATION operation;
        private final String[] mailIds;

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            // Completion hook: onMarkComplete is empty, so nothing on this fragment changes when a
            // mark finishes.
            onMarkComplete((MailsAbstractFragment) fragment, command);
        }

        protected MarkMessagesEvent(MailsAbstractFragment fragment, final MarkMessageCommand.MARK_OPERATION operation, final String... mailIds) {
            super(fragment);
            this.operation = operation;
            this.mailIds = mailIds;
        }

        @Override
        public void access(AccessCallBackHolder ah) throws AccessibilityException {
            // Hands the operation and the ids to the data manager together with this event and its
            // access holder.
            getDataManager().markMail(ah, this, operation, mailIds);
        }

        public void onMarkComplete(MailsAbstractFragment fragment, MailCommand markMessageCommand) {
        }

    }

    /**
     * Rebuilds the action bar title from the current folder. With a selection it uses the
     * subclass's formatTitle(messagesCount, selectedCount), otherwise the folder name with its
     * unread count, and then it sends the folder name to the host through showTitleText.
     */
    private static class TitleUpdateEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        protected TitleUpdateEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder ah) throws AccessibilityException {
            // If this throws AccessibilityException, nothing below runs and the title stays as it
            // was.
            getDataManager().checkAuthAccessOrThrow();
            MailBoxFolder folder = getDataManager().getFolder(ah, getDataManager().getCurrentFolderId());
            // A missing folder still completes the event but leaves the title unchanged.
            if (folder == null) {
                onEventComplete();
            } else {
                if (getFragment().hasSelectedMails()) {
                    int messagesCount = folder.getMessagesCount();
                    int selectedCount = getFragment().getMailsAdapter().getSelectedCount();
                    String formatedTitle = getFragment().formatTitle(messagesCount, selectedCount);
                    getFragment().setActionBarTitle(formatedTitle);
                } else {
                    CharSequence folderTitle = getFragment().getFolderTitle(folder);
                    getFragment().setActionBarTitle(String.valueOf(folderTitle));
                }
                getFragment().showTitleText(getFragment().getCurrentFolderName());
                onEventComplete();
            }
        }

    }

    /**
     * Pads the top of the first row only, by the header height from getRefreshOffset, so the list
     * starts below the header; every other row gets zero offsets. RecyclerView keeps these offsets
     * until it is told to recompute them, which attachPreDrawListener and refreshItemDecoration
     * do.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildViewHolder(view).getPosition();
            if (position == 0) {
                outRect.top = getRefreshOffset();
                outRect.bottom = 0;
            } else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host implements MailViewListener and
        // extends BaseMailActivity.
        activityCallbacks = (MailViewListener) activity;
        accessor2 = ((BaseMailActivity) getActivity()).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to the old activity; getRefreshOffset
        // and other users of activityCallbacks must not run after this.
        activityCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application object to be a MailApplication.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain R.id.swipe and R.id.recycler_view, and the recycler
        // view must be a MailList, since it is cast to one below to attach the scroll guard and
        // the empty view.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        refreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        refreshLayout.setOnRefreshListener(pullRefreshListener);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Fixed size lets RecyclerView skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new AttachItemAnimator());

        recyclerView.addItemDecoration(itemDecoration);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        ((MailList) recyclerView).setScrollGuard(scrollGuard);

        // R.id.empty_view is optional; layouts without it skip this step.
        View emptyView = rootView.findViewById(R.id.empty_view);
        if (emptyView != null) {
            ((MailList) recyclerView).setEmptyView(emptyView);
        }

        return rootView;
    }

    /**
     * Lazily builds the checker registered with the toolbar. shouldToggleToolbar returns true only
     * when nothing is selected and the list is neither at its top nor at its bottom.
     */
    ActionBarController.ScrollStateChecker getEdgeChecker() {
        if (edgeChecker == null) {
            edgeChecker = new ActionBarController.ScrollStateChecker() {
                @Override
                public boolean shouldToggleToolbar() {
                    return !hasSelectedMails()
                            && !isAtTop(recyclerView)
                            && !isAtBottom(recyclerView);
                }

                // Counts as at the top when the adapter is empty, no child is laid out, or the
                // first laid-out child is adapter position 0. Example: if the first child holds
                // position 3, the list has scrolled and this returns false.
                public boolean isAtTop(RecyclerView recyclerView) {
                    View firstChild = recyclerView.getChildAt(0);
                    return recyclerView.getAdapter().getItemCount() == 0
                            || firstChild == null
                            || recyclerView.getChildViewHolder(firstChild).getPosition() == 0;
                }

                // Counts as at the bottom only when the last laid-out child holds the adapter's
                // last position and that last item's view type is not 0. With a type-0 item last,
                // the list never counts as at the bottom.
                public boolean isAtBottom(RecyclerView recyclerView) {
                    int lastChildIndex = recyclerView.getChildCount() - 1;
                    View lastChild = recyclerView.getChildAt(lastChildIndex);
                    boolean isLastItemFullVisible = lastChild != null
                            && recyclerView.getChildViewHolder(lastChild).getPosition() == recyclerView.getAdapter().getItemCount() - 1;
                    int viewType = recyclerView.getAdapter().getItemViewType(recyclerView.getAdapter().getItemCount() - 1);
                    return isLastItemFullVisible && viewType != 0;
                }
            };
        }
        return edgeChecker;
    }

    protected ActionBarController.AnimatorProvider getAnimatorProvider() {
        if (animatorProvider == null) {
            animatorProvider = new RefreshAnimatorProvider();
        }
        return animatorProvider;
    }

    /**
     * Runs once before the next frame. The listener removes itself first so later frames skip it,
     * then rebinds the adapter so the first row's decoration takes the current header height, and
     * moves the refresh indicator to that same offset. Returning true lets the frame draw.
     */
    protected void attachPreDrawListener() {
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                BaseMailMessagesAdapter adapter = getMailsAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                refreshLayout.setTopOffset(getRefreshOffset());
                return true;
            }
        });
    }

    /**
     * Header height reported by the host; this needs activityCallbacks, so it works only while the
     * fragment is attached.
     */
    protected int getRefreshOffset() {
        return activityCallbacks.getHeaderHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the toolbar controller is fetched before the provider is added to it, and
        // createScrollListener registers the edge checker as a side effect.
        scrollHelper = ((ToolbarHost) getActivity()).getToolbar();
        scrollHelper.addAnimatorProvider(getAnimatorProvider());
        recyclerView.setOnScrollListener(createScrollListener());
        attachPreDrawListener();
        scrollHelper.updateActionBar(true, true);
        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        ((ToolbarHost) getActivity()).getToolbarView().removeScrollStateChecker(getEdgeChecker());
        if (scrollHelper != null) {
            scrollHelper.removeAnimatorProvider(animatorProvider);
        }
        scrollHelper = null;
        super.onPause();
    }

    /**
     * Besides building the listener, this registers the edge checker with the toolbar; onPause
     * undoes that registration.
     */
    protected RecyclerView.OnScrollListener createScrollListener() {
        ActionBarController.ToolbarCallbacks toolbarCallbacks = (((ToolbarHost) getActivity()).getToolbarView());
        toolbarCallbacks.addScrollStateChecker(getEdgeChecker());
        return new ScrollListener(this, toolbarCallbacks);
    }

    public CommonDataManager getDataManager3() {
        return dataManager;
    }

    /**
     * Decides whether the edit menu offers archive or delete; see onPrepareOptionsMenu.
     */
    protected boolean isArchiveEnabled() {
        return dataManager.needArchiveAction();
    }

    /**
     * The host must implement StringValueListener.
     */
    public void showTitleText(String folderName) {
        ((StringValueListener) getActivity()).onValueChanged(folderName);
    }

    /**
     * Removing and re-adding the same decoration makes RecyclerView recompute item offsets, so a
     * changed header height reaches the first row.
     */
    public void refreshItemDecoration() {
        if (recyclerView != null && itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Only a crossing of zero toggles edit mode, and any other change only refreshes the title.
     * Example: 0 to 1 enters edit mode, 3 to 2 refreshes the title, 2 to 0 leaves edit mode, and 0
     * to 0 also refreshes the title.
     */
    @Override
    public void onSelectionCountChanged(int oldCount, int newCount) {
        if (oldCount == 0 && newCount != 0) {
            setEditMode(true);
        } else if (oldCount != 0 && newCount == 0) {
            setEditMode(false);
        } else {
            refreshTitle();
        }
    }

    protected void refreshTitle() {
        executeEvent(new TitleUpdateEvent(this));
    }

    /**
     * Returns the plain folder name when the folder has no unread mail. Otherwise it fills
     * R.string.folder_title with the name and count and parses the result as HTML, so that
     * resource may carry markup.
     */
    protected CharSequence getFolderTitle(MailBoxFolder folder) {
        final CharSequence name = folder.getName(getActivity().getApplicationContext());
        int titleCount = folder.getUnreadMessagesCount();
        final CharSequence label = titleCount > 0 ?
                Html.fromHtml(getString(R.string.folder_title, name, titleCount)) : name;
        return label;
    }

    /**
     * Gives 1 when every selected message is new, 0 when none is, and -1 when the selection is
     * mixed or empty.
     */
    private int getUnreadState() {
        return getMessagesState(new Predicate<MailMessage>() {
            @Override
            public boolean apply(MailMessage object) {
                return isUnread(object);
            }

            public boolean isUnread(MailMessage mailMessage) {
                return mailMessage.isNew();
            }
        });
    }

    /**
     * Folds the predicate over the selected messages. The state starts at -1, takes 1 or 0 from
     * the first message, and any later message that disagrees returns -1 at once. Example: [new,
     * new] gives 1, [new, read] gives -1 at the second item, and an empty selection never enters
     * the loop and gives -1. This needs a non-null adapter.
     */
    private int getMessagesState(Predicate<MailMessage> predicate) {
        final List<MailMessage> selectedMails = getMailsAdapter().getSelectedMessages();
        int state = -1;
        for (MailMessage item : selectedMails) {
            boolean unread = predicate.apply(item);
            if (state < 0) {
                state = unread ? 1 : 0;
            } else {
                if ((state == 0 && unread) || (state == 1 && !unread)) {
                    return -1;
                }
            }
        }
        return state;
    }

    /**
     * The predicate is "not flagged", so 1 means every selected message is unflagged, 0 means
     * every one is flagged, and -1 means a mixed or empty selection.
     */
    int getFlaggedState() {
        return getMessagesState(new Predicate<MailMessage>() {
            @Override
            public boolean apply(MailMessage object) {
                return isNotFlagged(object);
            }

            public boolean isNotFlagged(MailMessage mailMessage) {
                return !mailMessage.isFlagged();
            }
        });
    }

    /**
     * In the trash folder, delete becomes a restore dialog with request code 12; elsewhere the
     * overridable createActionDialog is shown with request code 11. Both dialogs target this
     * fragment so their results reach onActivityResult, and commitAllowingStateLoss lets the add
     * go through even after state has been saved.
     */
    private void showMoveToTrashDialog(FlurryEvent event, final String... mailIds) {
        long currentFolder = dataManager.getCurrentFolderId();
        // 500002 is the trash folder
        if (currentFolder != 500002L) {
            ActionDialog actionDialog = createActionDialog(event, mailIds);
            actionDialog.setTargetFragment(this, 11);
            getFragmentManager().beginTransaction().add(actionDialog, "MoveTrash").commitAllowingStateLoss();
        } else {
            ActionDialog actionDialog = RestoreFromTrashDialogFactory.newInstance(event, mailIds);
            actionDialog.setTargetFragment(this, 12);
            getFragmentManager().beginTransaction().add(actionDialog, "MoveFromTrash").commitAllowingStateLoss();
        }
    }

    /**
     * Subclasses may override this to show another dialog for deletes outside the trash.
     */
    protected ActionDialog createActionDialog(FlurryEvent event, final String... mailIds) {
        return MoveToBinDialog.newInstance(event,
                mailIds);
    }

    /**
     * Uses request code 10. createFolderSelectionDialog reads getCurrentFolder().getId(), so a
     * null current folder throws NullPointerException here.
     */
    void showFolderSelectionDialog(Flurry.BaseActionMoveEvent event, final String... mailIds) {
        DialogFragment folderSelectorDialog = createFolderSelectionDialog(event, mailIds);
        folderSelectorDialog.setTargetFragment(this, 10);
        getFragmentManager().beginTransaction().add(folderSelectorDialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
    }

    protected DialogFragment createFolderSelectionDialog(Flurry.BaseActionMoveEvent event, String... mailIds) {
        DialogFragment folderSelectorDialog = FolderSelectionDialog.newInstance(
                event, R.string.action_move_to_folder,
                getCurrentFolder().getId(),
                mailIds);
        return folderSelectorDialog;
    }

    /**
     * Presizes the array to the selected count, so an empty selection yields an empty array; this
     * needs a non-null adapter.
     */
    public String[] getSelectedMailIds() {
        return getMailsAdapter().getSelectedIds().toArray(new String[getMailsAdapter().getSelectedCount()]);
    }

    /**
     * Returns false while the subclass has no adapter yet, so the many callers need no null check
     * of their own.
     */
    public boolean hasSelectedMails() {
        return getMailsAdapter() != null && getMailsAdapter().getSelectedCount() > 0;
    }

    /**
     * Looks up the current folder with the host activity as the access error delegate. The result
     * may be null, and getCurrentFolderName and the search action allow for that.
     */
    protected MailBoxFolder getCurrentFolder() {
        return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), dataManager.getCurrentFolderId());
    }

    protected String getCurrentFolderName() {
        MailBoxFolder currentFolder = getCurrentFolder();
        return currentFolder != null ? currentFolder.getName(getActivity()) : null;
    }

    void markMessages(MarkMessageCommand.MARK_OPERATION operation, String... mailIds) {
        executeEvent(new MarkMessagesEvent(this, operation, mailIds));
    }

    /**
     * Archive goes straight to the work dialog for folder 500009 with the archive request code; an
     * OK result then shows the archived toast in onActivityResult.
     */
    private void showArchiveCompleteDialog(String... mailIds) {
        // 500009 is the archive folder
        BaseProgressDialog dialog = MoveMailWorkDialog.newInstance(500009L, mailIds);
        dialog.setTargetFragment(this, RequestsCodes.REQUEST_CODE_ARCHIVE_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
    }

    /**
     * Notifies the host if it listens for action-mode changes. Entering edit mode resets quick
     * actions and shows the up arrow, leaving it restores the counter icon, and both paths then
     * refresh the title and the counters.
     */
    protected void setEditMode(boolean isEdit) {
        if (getActivity() instanceof ActionModeToggleListener) {
            ((ActionModeToggleListener) getActivity()).onActionModeToggled(isEdit);
        }
        if (isEdit) {
            refreshQuickActions();
            showHomeUpIndicator();
        } else {
            showSlideStack();
        }
        refreshTitle();
        updateCounters();
    }

    /**
     * Shows an up arrow in place of the counter drawable while editing, and invalidates the menu
     * so onCreateOptionsMenu can add the edit-mode items.
     */
    protected void showHomeUpIndicator() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
        ((ActionBarActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
    }


    /**
     * The edit-mode menu is inflated only while mail is selected; otherwise this fragment adds no
     * items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasSelectedMails()) {
            inflater.inflate(R.menu.mails_edit_mode, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With a selection, trims the edit menu: the spam pair by folder, delete or archive by
        // isArchiveEnabled, and the read and flag items by the selected messages' states.
        if (hasSelectedMails()) {

            // Folders 500000 and 500001 offer neither spam action, the spam folder keeps only
            // not-spam, and every other folder keeps only spam.
            if (getCurrentFolderId2() == 500000L || getCurrentFolderId2() == 500001L) {
                menu.removeItem(R.id.toolbar_action_unspam);
                menu.removeItem(R.id.toolbar_action_spam);
            } else if (getCurrentFolderId2() == 950L) {
                // spam folder
                menu.removeItem(R.id.toolbar_action_spam);
            } else {
                menu.removeItem(R.id.toolbar_action_unspam);
            }

            // Exactly one of delete and archive stays.
            if (isArchiveEnabled()) {
                menu.removeItem(R.id.toolbar_action_delete);
            } else {
                menu.removeItem(R.id.toolbar_action_archive);
            }

            // Mixed keeps the unread item with its submenu, all read (0) keeps the unread item but
            // empties its submenu, and all new (1) keeps only the read item.
            switch (getUnreadState()) {
                case -1:
                    menu.removeItem(R.id.toolbar_action_read);
                    // mixed selected messages state
                    break;
                case 0:
                    menu.findItem(R.id.toolbar_action_unread).getSubMenu().clear();
                    menu.removeItem(R.id.toolbar_action_read);
                    break;
                case 1:
                    menu.removeItem(R.id.toolbar_action_unread);
                    break;
            }

            // Mixed keeps the flag item with its submenu, all flagged (0) keeps the flag item but
            // empties its submenu, and all unflagged (1) keeps only the unflag item.
            switch (getFlaggedState()) {
                case -1:
                    menu.removeItem(R.id.toolbar_action_unflag);
                    // mixed selected messages state
                    break;
                case 0:
                    menu.findItem(R.id.toolbar_action_flag).getSubMenu().clear();
                    menu.removeItem(R.id.toolbar_action_unflag);
                    break;
                case 1:
                    menu.removeItem(R.id.toolbar_action_flag);
                    break;
            }
        }
    }

    /**
     * Home with a selection only clears the selection. Without one it calls the host's onHomeAction.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (hasSelectedMails()) {
                    handlesBackPress();
                } else {
                    activityCallbacks.onHomeAction();
                }
                break;
            // Opens search with an empty query plus the current folder's name and unread count, or
            // a blank name and 0 when no folder is found.
            case R.id.toolbar_action_search: {
                Flurry.messageListSearch();
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("extra_search_query", new MailboxSearch(new MailboxSearch.MailboxSearchBuilder().setSearchText("")));
                intent.putExtra("use_open_animation", true);
                MailBoxFolder currentFolder = getCurrentFolder();
                intent.putExtra("extra_folder_name", currentFolder != null ? currentFolder.getName(getActivity()) : "");
                intent.putExtra("extra_folder_unread_messages_count", currentFolder != null ? currentFolder.getUnreadMessagesCount() : 0);
                startActivity(intent);
                break;
            }
            case R.id.toolbar_action_read:
            case R.id.toolbar_sub_action_read:
                markSelectedRead();
                break;
            case R.id.toolbar_sub_action_unread:
                markSelectedUnread();
                break;
            case R.id.toolbar_sub_action_flag:
                markSelectedFlagged();
                break;
            case R.id.toolbar_sub_action_unflag:
                markSelectedUnflagged();
                break;
            case R.id.toolbar_action_select_all:
                getMailsAdapter().toggleSelectAll();
                Flurry.messageListEditSelectAll(getMailsAdapter().getSelectedCount());
                break;
            // With a mixed selection the item is left unconsumed by returning false, so normal
            // menu processing, such as opening its submenu, goes on; otherwise the tap marks the
            // selection at once.
            case R.id.toolbar_action_unread:
                if (getUnreadState() == -1) {
                    // mixed selected messages state
                    result = false;
                } else {
                    markSelectedUnread();
                }
                break;
            // Same pattern as the unread item: a mixed selection returns false, otherwise the tap
            // runs markSelectedUnflagged.
            case R.id.toolbar_action_flag:
                if (getFlaggedState() == -1) {
                    // mixed selected messages state
                    result = false;
                } else {
                    markSelectedUnflagged();
                }
                break;
            case R.id.toolbar_action_unflag:
                markSelectedFlagged();
                break;
            // Toolbar actions reuse the quick-action listeners with a list-edit event that carries
            // the selected count; onClick(null) works because MailIdsClickListener ignores the
            // view.
            case R.id.toolbar_action_move:
                new MoveClickListener(new Flurry.ListEditActionMoveEvent(getSelectedMailIds().length), getSelectedMailIds()).onClick(null);
                break;
            case R.id.toolbar_action_spam:
                new SpamClickListener(new Flurry.ListEditActionMarkSpamEvent(getSelectedMailIds().length), getSelectedMailIds()).onClick(null);
                break;
            case R.id.toolbar_action_unspam:
                new NotSpamClickListener(new Flurry.ListEditActionNotSpamEvent(getSelectedMailIds().length), getSelectedMailIds()).onClick(null);
                break;
            case R.id.toolbar_action_archive:
                new ArchiveClickListener(new Flurry.ListEditActionArchiveEvent(getSelectedMailIds().length), getSelectedMailIds()).onClick(null);
                break;
            case R.id.toolbar_action_delete:
                // The delete event also records the current folder id.
                new DeleteClickListener(new Flurry.ListEditActionDeleteEvent(dataManager.getCurrentFolderId(), getSelectedMailIds().length), getSelectedMailIds()).onClick(null);
                break;
            case R.id.toolbar_action_new:
                Flurry.messageListNewAction();
                // New mail starts an implicit intent whose action string comes from resources.
                startActivity(new Intent(getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Opens a tapped mail by unwrapping EndlessAdapter, then BannersAdapterWrapper, to reach the
     * message adapter, and uses item.getItemPosition() as a position in that inner adapter.
     */
    @Override
    public void invoke(BaseMailMessagesAdapter.MailItemViewHolder item) {
        EndlessAdapter endlessAdapter = (EndlessAdapter) recyclerView.getAdapter();
        BaseMailMessagesAdapter cursorAdapter = (BaseMailMessagesAdapter) ((BannersAdapterWrapper) endlessAdapter.getWrappedAdapter()).getFirstAdapter();
        final MailMessage message = cursorAdapter.getMessage(item.getItemPosition());
        activityCallbacks.showMail(new MailViewFragment.MailMessageHeaderInfo(message));
    }

    /**
     * Leaving edit mode puts the counter drawable back as the navigation icon and rebuilds the
     * menu without the edit items; the host must be a SlideStackActivity.
     */
    protected void showSlideStack() {
        ((SlideStackActivity) getActivity()).setToolbarNavigationIcon(getSlideStackDrawable());
        getActivity().supportInvalidateOptionsMenu();
    }

    protected Drawable getSlideStackDrawable() {
        return getCounterView();
    }

    /**
     * Uses request code 14.
     */
    private void showMarkNoSpamDialog(FlurryEvent event, final String... mailIds) {
        ActionDialog actionDialog = MarkNoSpamDialog.newInstance(event, mailIds);
        actionDialog.setTargetFragment(this, 14);
        getFragmentManager().beginTransaction().add(actionDialog, "MarkNoSpam").commitAllowingStateLoss();
    }

    /**
     * Uses request code 13.
     */
    private void showMarkSpamDialog(FlurryEvent event, final String... mailIds) {
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(event, mailIds);
        dialog.setTargetFragment(this, 13);
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignored until the view exists, since the adapter and the refresh steps below rely on it.
        if (rootView == null) {
            return;
        }
        // Any OK result clears the selection, but only a request code that RequestsCodes.fromCode
        // recognizes triggers refreshAfterAction, and the archive code also shows a toast.
        if (resultCode == Activity.RESULT_OK) {
            if (hasSelectedMails()) {
                getMailsAdapter().deselectAll();
            }

            RequestsCodes codes = RequestsCodes.fromCode(requestCode);
            if (codes != null) {
                refreshAfterAction();
                if (codes == RequestsCodes.REQUEST_CODE_ARCHIVE_COMPLETE) {
                    Toast.makeText(getActivity(), R.string.message_archived, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the event's result as it stands when executeEvent returns; the field starts at 0.
     */
    protected int getOrangeFolderCounter(long folderId) {
        GetOrangeFolderCounterEvent event = new GetOrangeFolderCounterEvent(this, folderId);
        executeEvent(event);
        return event.getResult();
    }

    private void markSelectedFlagged() {
        // The ids are captured before deselectAll, which would otherwise empty the selection they
        // come from.
        String[] mailIds = getSelectedMailIds();
        Flurry.messageListEditFlag(mailIds.length);
        markMessages(MarkMessageCommand.MARK_OPERATION.FLAG_SET, mailIds);
        getMailsAdapter().deselectAll();
    }

    private void markSelectedUnflagged() {
        String[] mailIds = getSelectedMailIds();
        Flurry.messageListEditUnflag(mailIds.length);
        markMessages(MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, mailIds);
        getMailsAdapter().deselectAll();
    }

    private void markSelectedUnread() {
        // getSelectedMailIds is read twice here, both times before deselectAll, so the logged
        // count matches the marked ids.
        markMessages(MarkMessageCommand.MARK_OPERATION.UNREAD_SET, getSelectedMailIds());
        Flurry.messageListEditMarkUnread(getSelectedMailIds().length);
        getMailsAdapter().deselectAll();
    }

    private void markSelectedRead() {
        markMessages(MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, getSelectedMailIds());
        Flurry.messageListEditMarkRead(getSelectedMailIds().length);
        getMailsAdapter().deselectAll();
    }

    /**
     * Subclasses load the list's data; reloadData calls this and then installs RefreshListener.
     */
    protected abstract void loadData();

    protected void reloadData() {
        loadData();
        updateRefreshListener();
    }

    /**
     * Replaces whichever refresh listener is set, at first pullRefreshListener, with the shared
     * RefreshListener.
     */
    protected void updateRefreshListener() {
        refreshLayout.setOnRefreshListener(getRefreshCallback());
    }

    protected RefreshListener getRefreshCallback() {
        if (refreshCallback == null) {
            refreshCallback = new RefreshListener();
        }
        return refreshCallback;
    }

    /**
     * Edit-mode title built from the folder's message count and the selected count.
     */
    public abstract String formatTitle(int messagesCount, int selectedCount);

    /**
     * Pull-to-refresh always starts from page count 0.
     */
    protected void refreshFolder() {
        checkNewMessages(0);
    }

    /**
     * Subclass fetch for the folder; pagesLoaded is passed through unchanged from
     * checkNewMessages.
     */
    protected abstract void loadFolder(int pagesLoaded);

    private void checkNewMessages(int pagesLoaded) {
        // When offline, this shows an error toast and stops the refresh spinner itself, since
        // loadFolder is not called.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.checknew_completed_with_error), Toast.LENGTH_SHORT).show();
            hideRefreshing();
        } else {
            loadFolder(pagesLoaded);
        }
    }

    /**
     * Keeps the input order, and an empty list gives an empty list.
     */
    protected List<String> getMessageIds(List<MailMessage> mailMessages) {
        List<String> ids = new ArrayList<>();
        for (MailMessage mailMessage : mailMessages) {
            ids.add(mailMessage.getId());
        }
        return ids;
    }

    /**
     * Virtual folders keep the counter at 0, and real ones get the cross-account count from
     * getOrangeFolderCounter. The counter drawable changes only when nothing is selected, because
     * edit mode shows the up arrow in its place. The title and the home-screen widget counter are
     * refreshed either way.
     */
    protected void updateCounters() {
        int unreadCount = 0;
        if (!MailBoxFolder.isVirtual(getDataManager3().getCurrentFolderId())) {
            unreadCount = getOrangeFolderCounter(getDataManager3().getCurrentFolderId());
        }
        if (!hasSelectedMails()) {
            setCounterValue(unreadCount);
        }

        refreshTitle();
        AppWidgetHelper.updateWidgetCounter(
                getActivity().getApplicationContext(),
                getDataManager3().getAccountsUnreadCount());
    }

    protected void setCounterValue(long unreadCount) {
        getCounterView().setCount(unreadCount);
    }

    /**
     * Built with the application context, so the drawable holds no reference to the activity.
     */
    private CounterView createCounterView() {
        return new CounterView(getActivity().getApplicationContext());
    }

    /**
     * Lazily created; CounterView is a Drawable, which getSlideStackDrawable returns as the
     * navigation icon.
     */
    protected CounterView getCounterView() {
        if (counterView == null) {
            counterView = createCounterView();
        }
        return counterView;
    }

    private CounterView counterView;

    protected abstract BaseMailMessagesAdapter getMailsAdapter();

    /**
     * Listener that marks the ids with the given operation and then logs a quick-action flag event
     * for that operation.
     */
    public MailIdsClickListener createMarkOperationListener(final MarkMessageCommand.MARK_OPERATION operation, final String... mailIds) {
        return new MarkOperationClickListener(operation, mailIds) {
            @Override
            public void execute(String... mailIds) {
                super.execute(mailIds);
                Flurry.messageListQuickActionFlag(operation);
            }
        };
    }

    /**
     * Same as createMarkOperationListener, but it logs a quick-action read event.
     */
    public MailIdsClickListener createUnmarkOperationListener(final MarkMessageCommand.MARK_OPERATION operation, final String... mailIds) {
        return new MarkOperationClickListener(operation, mailIds) {
            @Override
            public void execute(String... mailIds) {
                super.execute(mailIds);
                Flurry.messageListQuickActionRead(operation);
            }
        };
    }

    /**
     * The quick-action delete event records the current folder id at the time the listener is
     * built, not at click time.
     */
    public MailIdsClickListener createDeleteListener(String... mailIds) {
        return new DeleteClickListener(new Flurry.QuickActionDeleteEvent(dataManager.getCurrentFolderId()), mailIds);
    }

    public MailIdsClickListener createSpamListener(String... mailIds) {
        return new SpamClickListener(new Flurry.QuickActionMarkSpamEvent(), mailIds);
    }

    public MailIdsClickListener createNotSpamListener(String... mailIds) {
        return new NotSpamClickListener(new Flurry.QuickActionMarkNotSpamEvent(), mailIds);
    }

    public MailIdsClickListener createMoveListener(String... mailIds) {
        return new MoveClickListener(new Flurry.QuickActionMoveEvent(), mailIds);
    }

    public MailIdsClickListener createArchiveListener(String... mailIds) {
        return new ArchiveClickListener(new Flurry.QuickActionArchiveEvent(), mailIds);
    }


    /**
     * With a selection, back clears it and consumes the press; otherwise this returns false so the
     * host handles back.
     */
    @Override
    public boolean handlesBackPress() {
        if (hasSelectedMails()) {
            getMailsAdapter().deselectAll();
            return true;
        }
        return false;
    }

    public MailViewListener getActivityCallbacks() {
        return activityCallbacks;
    }

    public long getCurrentFolderId2() {
        return dataManager.getCurrentFolderId();
    }

    protected abstract int getLayoutResId();

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    public void hideRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Unwraps EndlessAdapter and BannersAdapterWrapper to reset the quick actions of the inner
     * message adapter, and does nothing while the list has no adapter.
     */
    public void refreshQuickActions() {
        if (recyclerView.getAdapter() != null) {
            EndlessAdapter adapter = (EndlessAdapter) recyclerView.getAdapter();
            BannersAdapterWrapper bannersWrapper = (BannersAdapterWrapper) adapter.getWrappedAdapter();
            ((QuickActionAdapter) bannersWrapper.getFirstAdapter()).resetQuickActions();
        }
    }

    /**
     * Called after a dialog returns OK with a request code that RequestsCodes recognizes.
     */
    protected abstract void refreshAfterAction();

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * The host must extend ActionBarActivity.
     */
    protected void setActionBarTitle(String title) {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
    }


    /**
     * Computes the number shown on the counter drawable. result starts at 0, and
     * getOrangeFolderCounter reads it right after executeEvent returns.
     */
    protected static class GetOrangeFolderCounterEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private int result;
        private final long folderId;

        protected GetOrangeFolderCounterEvent(MailsAbstractFragment fragment, long folderId) {
            super(fragment);
            this.folderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder ah) throws AccessibilityException {
            result = countOrangeUnread(ah, folderId);
            onEventComplete();
        }

        /**
         * Adds the unread counts of this account's real folders, skipping the excluded folder,
         * trash, spam and all-mail, then adds every other account's unread mail as the total
         * across accounts minus this login's count. Example: a total of 30, 12 for this login and
         * kept folders with 3 and 2 give 30 - 12 + 5 = 23. With no folder list it returns 0.
         */
        private int countOrangeUnread(AccessCallBackHolder accessCallBackHolder, long excludedFolderId) throws AccessibilityException {
            List<MailBoxFolder> folders = getDataManager().getRealFolders(accessCallBackHolder);
            int count = 0;
            if (folders != null) {
                int unreadMessages = 0;
                for (MailBoxFolder folder : folders) {
                    // For a skipped folder the ternary keeps the running total unchanged.
                    unreadMessages = (folder.getId() == excludedFolderId)
                            || MailBoxFolder.isTrash(folder)
                            || MailBoxFolder.isSpam(folder)
                            || MailBoxFolder.isAllMail(folder)
                            ? unreadMessages
                            : unreadMessages + folder.getUnreadMessagesCount();
                }
                MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
                count = getDataManager().getAccountsUnreadCount()
                        - getDataManager().getAccountUnreadCount(profile.getLogin()) + unreadMessages;
            }
            return count;
        }

        /**
         * On denied access the adapter's messages are cleared, if an adapter exists.
         */
        @Override
        public void onAccessDenied() {
            BaseMailMessagesAdapter adapter = getFragment().getMailsAdapter();
            if (adapter != null) {
                adapter.clearMessages();
            }

        }

        protected int getResult() {
            return result;
        }
    }

    /**
     * Adds an analytics event to MailIdsClickListener; subclasses read it through getMailIds(),
     * which returns that event rather than ids.
     */
    public abstract static class EventClickListener<T extends FlurryEvent> extends MailIdsClickListener {

        private final T event;

        public EventClickListener(T event, @NonNull final String... mailIds) {
            super(mailIds);
            this.event = event;
        }

        protected T getMailIds() {
            return event;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    /**
     * Base of every action listener here: it holds the ids fixed at construction and hands them to
     * execute on each click, ignoring the clicked view.
     */
    public abstract static class MailIdsClickListener implements View.OnClickListener {

        private String[] mailIds;

        public MailIdsClickListener(String... mailIds) {
            // Null or empty ids throw IllegalArgumentException at construction, so no action is
            // ever built for zero messages.
            if (mailIds == null || mailIds.length == 0) {
                throw new IllegalArgumentException("mailIds is empty, mailIds = " + mailIds);
            }
            this.mailIds = mailIds;
        }

        @Override
        public void onClick(View v) {
            execute(mailIds);
        }

        public abstract void execute(String... mailIds);
    }

    /**
     * Marks the stored ids with a fixed operation through the fragment's markMessages; as a
     * non-static inner class it needs an enclosing fragment.
     */
    public abstract class MarkOperationClickListener extends MailIdsClickListener {

        private final MarkMessageCommand.MARK_OPERATION operation;

        public MarkOperationClickListener(MarkMessageCommand.MARK_OPERATION operation, String... mailIds) {
            super(mailIds);
            this.operation = operation;
        }

        @Override
        public void execute(String... mailIds) {
            markMessages(operation, mailIds);
        }

    }

    private class ScrollListener extends ActionBarFactory.ScrollListener {

        public ScrollListener(MailsAbstractFragment fragment, ActionBarController.ToolbarCallbacks toolbarCallbacks) {
            super(fragment.getActivity(), toolbarCallbacks);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any drag or settle resets quick actions, while a return to idle does not.
            if (newState != RecyclerView.SCROLL_STATE_IDLE && recyclerView.getAdapter() != null) {
                refreshQuickActions();
            }
        }
    }

    /**
     * Moves the refresh layout's top offset along with the toolbar: show moves it to the header
     * height, and hide moves it up by the indicator size, above the top edge.
     */
    private class RefreshAnimatorProvider implements ActionBarController.AnimatorProvider {

        @Override
        public Animator getShowAnimator(int animateDuration) {
            return createAnimator(animateDuration, getShownOffset());
        }

        @Override
        public Animator getHideAnimator(int animateDuration) {
            return createAnimator(animateDuration, getHiddenOffset());
        }

        /**
         * Starts from the current offset, so an animation that was cut short continues from where
         * it stopped.
         */
        private Animator createAnimator(int animateDuration, int targetTranslationOffset) {
            int currentTranslation = refreshLayout.getTopOffset();
            ObjectAnimator refreshTranslator = ObjectAnimator.ofInt(refreshLayout,
                    SwipeRefreshLayout.TOP_OFFSET, currentTranslation, targetTranslationOffset);
            refreshTranslator.setDuration(calculateDuration(targetTranslationOffset, animateDuration));
            return refreshTranslator;
        }

        /**
         * Keeps a constant speed over the full shown-to-hidden distance. Example: a header of 168,
         * an indicator of 40 and a duration of 300 give a distance of 208 and about 0.69 per ms,
         * so a full move takes 300 ms, and a move from 64 to -40 (104) takes about 150 ms.
         */
        private int calculateDuration(int targetTranslationOffset, int animationDuration) {
            float inchesPerMillis = getDistance() / animationDuration;
            return (int) (Math.abs(targetTranslationOffset - refreshLayout.getTopOffset()) / inchesPerMillis);
        }

        private float getDistance() {
            return getShownOffset() - getHiddenOffset();
        }

        /**
         * Negative indicator size, which places the indicator fully above the layout's top edge.
         */
        private int getHiddenOffset() {
            return -(int) refreshLayout.getIndicatorSize();
        }

        private int getShownOffset() {
            return getRefreshOffset();
        }
    }

}
