/*
 * Main mailbox screen built on a MailSlideStackView of pages: page 0 is cast to a MailsFragment,
 * page 1 to a MailsPage. Layouts that include a mail view container also show a MailViewFragment
 * pane. onCreate inflates the layout and either restores or creates the reply menu and mail view
 * fragments. It then wires the pager adapter and page listener and sets up the toolbar. A pending
 * mail header from the launching intent or saved state is opened once the list's RecyclerView
 * exists, from onResume or onMailsListReady. The activity also relays account, folder, action mode
 * and toolbar events between fragments, the data manager and the action bar controller.
 */
package ru.pelraro.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;
import com.bridelio.android.view.web.BaseWebView;

import ru.pelraro.ctrl.dialogs.RateDialog;
import ru.pelraro.ctrl.dialogs.RateGoogleDialog;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.MailsPage;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.promo.MyComPromoFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorial;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.MailPagerAdapter;
import ru.pelraro.fragments.view.MailSlideStackView;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.slide.SlideStackAdapter;
import ru.pelraro.view.slide.SlideStackView;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends BaseMailActivity implements BaseWebView.ActionModeListener,
		MyComPromoFragment.MyComPromoListener, ChangeNotifier, MailViewCallbacks, ListActivityCallbacks,
		MailViewProvider, ActionModeToggleListener, FolderEditListener, ContactSelectionListener, MailViewListener,
		StringValueListener, ToolbarHost, AvatarsListener {

	private static final Log LOG = Log.getLog(SlideStackActivity.class);
	private MailSlideStackView slideStackView;
	private MailPagerAdapter pagerAdapter;
	/**
	 * True between onResume and onPause; while it is false, onChangeNotified ignores
	 * notifications.
	 */
	private boolean resumed = false;
	private ActionBarController actionBarController;
	private ActionBarController.ToolbarCallbacks toolbarCallbacks;
	/**
	 * Set while a web action mode runs; during that time getHeaderHeight reports 0 instead of the
	 * action bar height.
	 */
	private boolean actionModeActive;
	/**
	 * Cached result of looking up the fragment tagged "MAILVIEWFRAGMENT"; it is cleared whenever
	 * that fragment is removed, so getMailViewFragment searches again.
	 */
	private MailViewFragment mailViewFragment;
	private ReplyMenuFragment replyMenuFragment;
	/**
	 * Mail to open once the list is ready; it is filled from the "selected_mail" intent extra or
	 * saved state and cleared by openPendingHeader.
	 */
	private MailViewFragment.HeaderInfo pendingHeaderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start only, log startup analytics, queue the rating and promo dialogs and
		// take the mail to open from the intent; on recreation the header comes from saved state
		// instead.
		if(savedInstanceState == null){
			Flurry.logSettingsOnStart(BaseSettingsActivity.getSettingsForAnalytics(getApplicationContext()));
			Flurry.accountsConnected(getDataManager().getAccounts().size());
			getSupportFragmentManager().beginTransaction().add(new RateGoogleDialog(), "rate_the_google").commitAllowingStateLoss();
			RateDialog.newInstance(false).show(getFragmentManager(), "RateTheApp");
			final MyComPromoFragment mycomDialog = MyComPromoFragment.newInstance(isPushIntent(this, getIntent()));
			mycomDialog.setRequestCode(43637);
			getSupportFragmentManager().beginTransaction().add(mycomDialog, "mycom_register_promo_dialog").commitAllowingStateLoss();

			pendingHeaderInfo = (MailViewFragment.HeaderInfo)getIntent().getSerializableExtra("selected_mail");
		} else {
			pendingHeaderInfo = (MailViewFragment.HeaderInfo)savedInstanceState.getSerializable("selected_mail");
		}
		setContentView(R.layout.slide_stack);

		// On a layout without a mail view pane, a restored mail view fragment is removed
		// synchronously and the cache cleared, so no later lookup finds it.
		if (!hasMailViewContainer() && getMailViewFragment() != null) {
			mailViewFragment.removeDialogs();
			getSupportFragmentManager().beginTransaction().remove(mailViewFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			mailViewFragment = null;
		}

		// A restored reply menu is reused; a new one is created only when none exists and the
		// layout has the floating menu container, so the field can stay null on other layouts.
		replyMenuFragment = (ReplyMenuFragment) getSupportFragmentManager().findFragmentByTag("reply_menu_fragment_tag");
		if(replyMenuFragment == null && findViewById(R.id.floating_menu_fragment_container) != null){
			replyMenuFragment = new ReplyMenuFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.floating_menu_fragment_container, replyMenuFragment, "reply_menu_fragment_tag");
			transaction.commit();
		}

		slideStackView = (MailSlideStackView)findViewById(R.id.slideStackView1);
		// The adapter keeps the stack view because pages are later fetched with
		// instantiateItem(slideStackView, index).
		pagerAdapter = new MailPagerAdapter(this, getSupportFragmentManager(), slideStackView);
		slideStackView.setPagerAdapter(pagerAdapter);
		slideStackView.setPageListener(new SlideStackPageListener());

		setupToolbar();
		AnalyticsManager.checkForUpdates(this);
		handlePushIntent();
	}

	private void setupToolbar() {
		CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		TextView titleTextView = (TextView) toolbar.getTitleView();
		titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Runs after resumed is set, so the mail list's expanded state is refreshed now.
		onChangeNotified();
		// Opening selects the mail in the list, so it waits for the RecyclerView. Otherwise
		// onMailsListReady triggers it later.
		if (getMailsFragment().getRecyclerView() != null) {
			openPendingHeader();
		}
		setMailViewContainerVisible((getMailViewFragment() != null));
	}

	@Override
	public void onMailsListReady() {
		openPendingHeader();
	}

	public void openPendingHeader() {
		// Acts only when isLastActivity() is true, and skips opening if mails are already selected
		// in the list; in both cases the header is consumed, so it opens at most once.
		if(pendingHeaderInfo != null && isLastActivity()){
			if(!getMailsFragment().hasSelectedMails()){
				openMailViewFromResult(pendingHeaderInfo);
			}
			pendingHeaderInfo = null;
			setMailViewContainerVisible(getMailViewFragment() != null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handlePushIntent();
		// A new intent replaces any pending header, which is then opened on the next onResume or
		// list-ready callback.
		pendingHeaderInfo = (MailViewFragment.HeaderInfo)getIntent().getSerializableExtra("selected_mail");
	}

	@Override
	public void onFolderEdited(MailBoxFolder folder) {
		closeSecondPage();
		getDataManager().setFolderId(folder.getId());
		removeMailViewFragment();
	}

	/**
	 * Removes the mail view without executing pending transactions; the cache is cleared even when
	 * no fragment was found.
	 */
	private void removeMailViewFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAILVIEWFRAGMENT");
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			setMailViewContainerVisible(false);
		}
		mailViewFragment = null;
	}

	@Override
	public void onChangeNotified() {
		if (resumed) {
			setMailViewActive(isSecondPageShown());
		}
	}

	private void setMailViewActive(boolean active) {
		// Does nothing until the stack view has at least one child.
		if (slideStackView != null && slideStackView.getChildCount() > 0) {
			getMailsFragment().onExpandedChanged(active);
		}
	}

	private MailsFragment getMailsFragment() {
		// The cast requires page 0 to be a MailsFragment.
		return (MailsFragment) pagerAdapter.instantiateItem(slideStackView, 0);
	}

	private boolean isSecondPageShown() {
		// Returns false while the stack has no children; otherwise it asks page 1 for its active
		// flag, which onPageSelected keeps in step with the visible page.
		return (slideStackView != null && slideStackView.getChildCount() > 0) ? ((MailsPage) pagerAdapter.instantiateItem(
				slideStackView, 1)).isActive() : false;
	}

	private void closeSecondPage() {
		// From page 1 or 2 this moves back a single page with animation, so from page 2 it lands
		// on page 1, not 0.
		if (slideStackView.getCurrentPage() == 1 || slideStackView.getCurrentPage() == 2) {
			slideStackView.moveToPreviousPage(true);
		}
	}

	@Override
	public void onAccountSelected(MailboxProfile profile) {
		// The switch runs through an AccountSwitchEvent, which cancels running commands and resets
		// the folder to 0; the mail view is removed immediately, without waiting for the switch.
		requestAccess(new AccountSwitchEvent(this, profile));
		removeMailViewFragment();
	}

	@Override
	public void showAvatars(EditModeTutorialView.AvatarsParams params) {
		// the tutorial is shown over the first page
		while (slideStackView.getCurrentPage() != 0) {
			slideStackView.moveToPreviousPage(true);
		}
		final Intent intent = new Intent(this, EditModeTutorial.class);
		intent.putExtra("avatar_params", params);
		startActivity(intent);
	}

	@Override
	public void onContactSelected(ContactInfoFragment.ContactInfo contactInfo) {
		Intent intent = new Intent(this, ContactActivity.class);
		intent.putExtra("contactInfo", contactInfo);
		startActivity(intent);
	}

	@Override
	public void onMailContentLoaded(String messageId) {
		// Refreshes the reply menu, the options menu and the toolbar for the loaded mail; the mail
		// is marked read only when its content is present.
		updateReplyMenuState();
		invalidateOptionsMenu();
		MailViewFragment fragment = getMailViewFragment();
		actionBarController.updateActionBar(true, hasMailView());
		if (fragment != null && fragment.getMessageContent() != null) {
			fragment.markAsRead();
		}
	}

	@Override
	public void onMailContentLoadFailed(final String messageId) {}


	@Override
	public int getContentTopPadding(boolean small) {
		// A small header gets no padding; otherwise the padding is the mailview_header_top_margin
		// dimension in pixels.
		return small ? 0 : getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin);
	}

	@Override
	public void updateReplyMenuState() {
		// Requires replyMenuFragment to exist, which onCreate only ensures on layouts with the
		// floating menu container.
		replyMenuFragment.updateMenuState();
	}

	@Override
	public ActionBarController getToolbar() {
		// Created on first use from the container view, the toolbar layout and the auto-hide
		// setting, then reused.
		if (actionBarController == null) {
			actionBarController = ActionBarFactory.create(
					findViewById(R.id.container), findViewById(R.id.toolbar_layout),
					BaseSettingsActivity.isToolbarAutoHideEnabled(this)
      );
		}
		return actionBarController;
	}

	@Override
	public ActionBarController.ToolbarCallbacks getToolbarView() {
		if (toolbarCallbacks == null) {
			toolbarCallbacks = new ActionBarCallbacks();
		}
		return toolbarCallbacks;
	}

	public void setToolbarNavigationIcon(Drawable drawable) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(drawable);
	}

	@Override
	public void onActionModeToggled(boolean actionMode) {
		// While action mode is on, mail view fragments stop contributing options menu items.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MailViewFragment) {
				fragment.setHasOptionsMenu(!actionMode);
			}
		}
		MailViewFragment fragment = getMailViewFragment();
		if (fragment != null && actionMode) {
			fragment.finishWebActionMode();
		}
		((RelativeLayoutPosition) findViewById(R.id.container)).setLocked(!actionMode);
		if(actionMode && replyMenuFragment != null){
			replyMenuFragment.collapseMenu();
		}
		if (actionMode) {
			getToolbar().updateActionBar(true, hasMailView());
		}
		// The landscape toolbar collapses during action mode and expands again afterwards.
		getLandscapeToolbar().setExpanded(!actionMode);
		getSupportActionBar().invalidateOptionsMenu();
	}

	public CustomTabletLandscapeToolbar getLandscapeToolbar() {
		// Requires the view with id toolbar to be a CustomTabletLandscapeToolbar; setupToolbar
		// casts the same view to CustomToolbar.
		return (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
	}

	private boolean hasMailView() {
		return getMailViewFragment() != null;
	}

	public class ActionBarCallbacks extends ActionBarController.ActionBarCallbacksBase {
		@Override
		public void onActionBarVisibilityChanged(boolean visible) {
			// The mail view part of the bar is shown only when the bar is visible and a mail view
			// fragment exists.
			actionBarController.updateActionBar(visible, visible && hasMailView());
		}
	}

	public void setMailViewContainerVisible(boolean visible) {
		((RelativeLayoutPosition) findViewById(R.id.container)).setVisibleState(visible);
	}

	@Override
	public MailViewFragment getMailViewFragment() {
		// Falls back to a lookup by tag when the cache is empty, and can still return null.
		if (mailViewFragment == null) {
			mailViewFragment = (MailViewFragment) getSupportFragmentManager().findFragmentByTag("MAILVIEWFRAGMENT");
		}
		return mailViewFragment;
	}

	@Override
	public void onSelectionCountChanged(final int oldCount, final int newCount) {
		getSupportActionBar().invalidateOptionsMenu();
	}

	@Override
	public void onActionModeStarted() {
		actionModeActive = true;
		getMailsFragment().refreshItemDecoration();
		// INVISIBLE hides the toolbar but keeps its space in the layout.
		findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActionModeFinished() {
		actionModeActive = false;
		findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// The current page gets first chance to consume Back; otherwise Back moves one page left,
		// and only on page 0 does the activity handle it normally.
		Object o = pagerAdapter.instantiateItem(slideStackView, slideStackView.getCurrentPage());
		if (!(o instanceof BackPressHandler) || !((BackPressHandler) o).handlesBackPress()) {
			if (slideStackView.getCurrentPage() > 0) {
				slideStackView.moveToPreviousPage(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware Menu key toggles the second page like the home action does, and the method
		// returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			onHomeAction();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the base teardown, the adapter is detached from the stack view and the field is
		// nulled.
		slideStackView.setPagerAdapter((SlideStackAdapter) null);
		pagerAdapter = null;
	}

	@Override
	public void closeMailView() {
		// Unlike removeMailViewFragment, this executes the removal immediately; the toolbar is
		// told there is no mail view only when a reply menu exists, and its current state is kept.
		mailViewFragment = null;
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAILVIEWFRAGMENT");
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
		if ( replyMenuFragment != null ) {
			ActionBarController controller = getToolbar();
			controller.updateActionBar(controller.getState(), false);
		}
		setMailViewContainerVisible(false);
	}

	@Override
	public void showMail(final MailViewFragment.HeaderInfo<?> headerInfo) {
		// A new fragment replaces the pane only when the layout has one and the folder id is not
		// 500001L; otherwise openMessage handles the mail. For example, on a single-pane layout
		// every header goes to openMessage.
		if (hasMailViewContainer() && headerInfo.getFolderId2() != 500001L) {
			MailViewFragment fragment = MailViewFragment.newInstance(headerInfo);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mail_view_fragment_container, fragment, "MAILVIEWFRAGMENT");
			ft.commitAllowingStateLoss();
			setMailViewContainerVisible(true);
			mailViewFragment = fragment;
			updateReplyMenuState();
			getToolbar().updateActionBar(true, hasMailView());
			// Relies on the reply menu existing whenever the pane exists.
			replyMenuFragment.collapseMenu();
		} else {
			openMessage(headerInfo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result for request 9643 reopens the returned header in both the list and the pane.
		if(requestCode == 9643
            && resultCode == RESULT_OK){
			openMailViewFromResult((MailViewFragment.HeaderInfo)data.getSerializableExtra("current_header"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openMailViewFromResult(MailViewFragment.HeaderInfo headerInfo) {
		// Selects the mail in the list before showing it, which is why pending headers wait for
		// the RecyclerView.
		getMailsFragment().selectMailById(headerInfo.getMessageId2());
		showMail(headerInfo);
	}

	private boolean hasMailViewContainer() {
		// Decides whether mails open in the pane or through openMessage.
		return findViewById(R.id.mail_view_fragment_container) != null;
	}

	@Override
	public void onHomeAction() {
		toggleSecondPage();
	}

	@Override
	public boolean hasMailViewPane() {
		return hasMailViewContainer();
	}

	@Override
	public int getHeaderHeight() {
		return actionModeActive ? 0 : getSupportActionBar().getHeight();
	}

	private void toggleSecondPage() {
		// From page 0 this opens page 1, logs the view and calls onOpening on it; from page 1 it
		// goes back; on any other page it does nothing.
		if (slideStackView.getCurrentPage() == 0) {
			slideStackView.moveToNextPage(true);
			Flurry.folderListView();
			((MailsPage) pagerAdapter.instantiateItem(slideStackView, 1)).onOpening();
		} else if (slideStackView.getCurrentPage() == 1) {
			slideStackView.moveToPreviousPage(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs the view of whichever page is shown when the activity becomes visible.
		if (slideStackView.getCurrentPage() == 0) {
			Flurry.messageListView();
		} else if (slideStackView.getCurrentPage() == 1) {
			Flurry.folderListView();
		}
	}

	@Override
    public void onFolderSelected(MailBoxFolder folder) {
        // A folder with an id other than 0 resets the data manager to folder 0; folder 0 itself
        // switches to the next account, or finishes the activity when no other account is left.
        if (folder.getId().longValue() != 0L) {
            getDataManager().setFolderId(0L);
        } else {
            switchToNextAccountOrFinish();
		}
	}

	private void switchToNextAccountOrFinish() {
		// Requires the data manager to be a DefaultDataManagerImpl; running commands are cancelled
		// before the account changes.
		MailboxProfile nextProfile = ((DefaultDataManagerImpl)getDataManager()).getNextMailboxProfile();
		if (nextProfile != null) {
			AsyncCommandRunner.getInstance().cancelAll();
			getDataManager().setAccount(nextProfile);
		} else {
			finish();
		}
	}

    @Override
    public void finish() {
        super.finish();
    }

	@Override
	public void onSignUp() {
		// Asks the platform AccountManager to add an account, with options requesting registration
		// of a new one.
		final Bundle options = new Bundle();
		options.putString("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN");
		options.putBoolean("REGISTER_NEW_MYCOM_ACCOUNT", true);
		AccountManager.get(this).addAccount("com.my.mail", "ru.pelraro", null, options, this, null, null);
	}

	@Override
	public void onValueChanged(final String value) {
		final View toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// The value is stored as the toolbar view's tag; when the layout has no toolbar
			// nothing happens.
			toolbar.setTag(value);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With an open pane, the header in the mail view's arguments is saved so the same mail
		// reopens after recreation; otherwise the pending header, possibly null, is saved.
		if(hasMailViewContainer() && getMailViewFragment() != null){
			outState.putSerializable("selected_mail", (MailViewFragment.HeaderInfo)mailViewFragment.getArguments().getSerializable("extra_mail_header_info"));
		} else {
			outState.putSerializable("selected_mail", pendingHeaderInfo);
		}
	}
	
	/**
	 * Keeps the toolbar's position and alpha in step with scrolling and marks page 1 active or
	 * inactive on selection.
	 */
	private class SlideStackPageListener implements SlideStackView.PageListener {

		/**
		 * Makes quick actions refresh once per drag away from page 0; it resets when page 0
		 * settles at offset 0.
		 */
		private boolean refreshed;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// While page 0 scrolls, the toolbar follows its pixel offset; on other pages it
			// follows the left edge of the mail list view.
			if (position == 0) {
				updateToolbarPosition(positionOffsetPixels);
			} else {
				View view = getMailsFragment().getView();
				if (view != null) {
					updateToolbarPosition(view.getLeft());
				}
			}

			if (position == 0 && positionOffset > 0 && !refreshed) {
				((MailsAbstractFragment)pagerAdapter.instantiateItem(slideStackView, position)).refreshQuickActions();
				actionBarController.updateActionBar(true, hasMailView());
				refreshed = true;
			} else if(position == 0 && positionOffset == 0){
				refreshed = false;
			}

		}

		public void updateToolbarPosition(int positionOffsetPixels) {
			((RelativeLayoutPosition) findViewById(R.id.container)).setOffset(positionOffsetPixels);
			updateToolbarAlpha(positionOffsetPixels);
		}

		private void updateToolbarAlpha(final int positionOffsetPixels) {
			// Basis is half the landscape width. With a 200px basis, an offset of 10 gives
			// (200-10)/200 = 0.95, which counts as fully visible, while 30 gives 0.85, which does
			// not. Offsets of 200 or more clamp to 0 and negative ones to 1.
			final float basis = getResources().getDimensionPixelSize(R.dimen.slide_stack_landscape_width) / 2f;
			final float progress = Math.min(1f, Math.max(0f, (basis - positionOffsetPixels) / basis));
			final boolean visible = progress > 0.9f;
			final CustomTabletLandscapeToolbar toolbarView = getLandscapeToolbar();
			if (toolbarView != null) {
				toolbarView.setProgress(progress);
				toolbarView.setFullyVisible(visible);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only positions 0 and 1 change page 1's active flag, which isSecondPageShown reads.
			if (position == 1) {
				Flurry.folderListView();
				((MailsPage)pagerAdapter.instantiateItem(slideStackView, 1)).setActive(true);
			}else if (position == 0) {
				Flurry.messageListView();
				((MailsPage)pagerAdapter.instantiateItem(slideStackView, 1)).setActive(false);
			}
		}
		
	}
	
	/**
	 * Cancels all async commands before switching the account and resets the folder to 0
	 * afterwards, both on direct access and on the sign-in button.
	 */
	private static class AccountSwitchEvent extends SetAccountEvent<SlideStackActivity> {
		
		public AccountSwitchEvent(SlideStackActivity activity, MailboxProfile p) {
			super(activity, p);
		}

		@Override
		public void access(AccessCallBackHolder callBack) throws AccessibilityException {
			AsyncCommandRunner.getInstance().cancelAll();
			super.access(callBack);
			getDataManager().setFolderId(0L);
		}
		
		@Override
		public void onSignInButtonClick() {
			AsyncCommandRunner.getInstance().cancelAll();
			super.onSignInButtonClick();
			getDataManager().setFolderId(0L);
		}
	}

	public static boolean supportsMailViewOnSlideStack(Resources r) {
		// The result comes from a boolean resource, so it can differ between resource
		// configurations.
		return r.getBoolean(R.bool.support_mail_view_on_slide_stack);
	}

}
