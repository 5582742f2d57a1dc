/*
 * Pages horizontally through mail messages in a ViewPager; subclasses supply the pager adapter,
 * the title and whether the screen may hand the mail back to the slide stack. onCreate takes the
 * starting header from saved state or the launching intent and sets up the layout, then
 * setHeaderInfo builds the adapter, registers dataObserver and attaches the adapter to the pager.
 * Adapter changes reach onDataChanged through dataObserver, which moves the pager to the current
 * header. User page changes reach onPageSelected, which updates the adapter's header, marks the
 * mail read and drives analytics and the navigation tutorial. navigationMode links the two paths:
 * code sets it to INTERNAL before moving the pager, and each selection resets it to SWIPE.
 */
package ru.pelraro.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.my.mail.R;

import net.hockeyapp.android.b_2;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.RequestsCodes;
import ru.pelraro.fragments.adapter.EndlessPagerAdapter;
import ru.pelraro.fragments.mailbox.ContactInfoFragment.ContactInfo;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "ReadActivity", logLevel = Log.Level.D)
public abstract class ReadActivity<T extends EndlessPagerAdapter<?>> extends BaseMailActivity implements ViewPager.OnPageChangeListener, MailViewProvider, ContactSelectionListener, ToolbarHost {
    private static final Log LOG = Log.getLog(ReadActivity.class);
    private ViewPager viewPager;
    private T adapter;
    private boolean tutorialShown;
    private ActionBarController actionBarController;
    private ActionBarController.ToolbarCallbacks actionBarCallback;
    private ReplyMenuFragment replyMenu;
    /**
     * True while the selected page index is at or past getHeaderCount(), i.e. beyond the last
     * header; onDataChanged uses it to advance to the following header once more arrive.
     */
    private boolean atEnd = false;

    /**
     * SWIPE is a user drag, INTERNAL a pager move made by this class; BUTTON changes analytics and
     * shows the tutorial instead of counting a swipe.
     */
    private enum NavigationMode {SWIPE, BUTTON, INTERNAL}

    private NavigationMode navigationMode = NavigationMode.SWIPE;
    protected CommonDataManager dataManager;
    protected SimpleAccessor accessor;
    /**
     * Index of the previously selected page; trackPageChange compares the new position with it
     * before it is overwritten.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActionBarFactory.isOverlayEnabled()) {
            supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        }
        // A fresh launch reads the header from the intent extra; a recreated activity reads the
        // one saved in onSaveInstanceState, so the shown mail survives rotation.
        HeaderInfo<?> headerFromIntent;
        if (savedInstanceState == null)
            headerFromIntent = getHeaderInfoExtra();
        else
            headerFromIntent = (HeaderInfo<?>) savedInstanceState.getSerializable("current_header");
        if (headerFromIntent == null) {
            throw new IllegalArgumentException("extra_mail_header_info must be not null !");
        }
        setContentView(R.layout.read_activity);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        replyMenu = (ReplyMenuFragment) getSupportFragmentManager().findFragmentById(R.id.floating_menu_fragment_container);
        dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        accessor = getAccessor();
        logPushEvent();
        b_2.a(this, ((MailApplication) getApplicationContext()).getCrashManager());
        handlePushIntent();
        setupTitle();
        // setupViewPager must run before setHeaderInfo, which calls viewPager.setAdapter.
        setupViewPager();
        setHeaderInfo(headerFromIntent);
    }

    @Override
    public ActionBarController getToolbar() {
        // Created on the first call and reused afterwards; the factory gets the pager and the
        // action bar container, and the shadow animation helper is attached once.
        if (actionBarController == null) {
            actionBarController = ActionBarFactory.create(viewPager, getActionBarContainer(), BaseSettingsActivity.isToolbarAutoHideEnabled(this));
            ToolbarAnimationHelper animationHelper = new ToolbarAnimationHelper(findViewById(R.id.action_bar_shadow), getActionBarContainer());
            actionBarController.setAnimatorProvider(animationHelper);
        }
        return actionBarController;
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(ReadActivity.this);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin));
        // Keeps one page on each side of the current one alive, so neighbouring mails are already
        // built when swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMarginDrawable(R.color.view_pager_page_margin_drawable);
    }

    /**
     * Replaces the whole adapter: the old one stops notifying dataObserver and gets reloadSource.
     * The new one loads headers and registers the observer before it is attached. The direct
     * onChanged call then positions the pager on the requested header without waiting for a data
     * change.
     */
    public void setHeaderInfo(HeaderInfo<?> headerInfo) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
            adapter.reloadSource();
        }
        adapter = createAdapter(headerInfo);
        adapter.loadHeaders();
        adapter.registerDataSetObserver(dataObserver);
        viewPager.setAdapter(adapter);
        dataObserver.onChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getToolbar().updateActionBar(true, true);
        // In onResume, when getOrientation() returns 2 and this is the last activity, the current
        // header is passed back as the result and the screen closes, if the subclass and the slide
        // stack both allow it.
        boolean shouldReturn = getOrientation() == 2;
        // Hand the current mail back to the slide stack when it can show it
        if (isLastActivity() && shouldReturn) {
            if (canReturnToSlideStack() && SlideStackActivity.supportsMailViewOnSlideStack(getResources())) {
                Intent res = new Intent();
                res.putExtra("current_header", adapter.getHeaderInfo());
                setResult(RESULT_OK, res);
                onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getToolbar().updateActionBar(true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is still null when onCreate threw before setHeaderInfo ran.
        if (adapter != null) {
            adapter.reloadSource();
        }
    }

    @Override
    public void onContactSelected(ContactInfo contactInfo) {
        Intent i = new Intent(this, ContactActivity.class);
        i.putExtra("contactInfo", contactInfo);
        startActivity(i);
    }

    /**
     * Protected so subclasses can take the starting header from elsewhere; onCreate throws if it
     * returns null.
     */
    protected HeaderInfo<?> getHeaderInfoExtra() {
        return (HeaderInfo<?>) getIntent().getSerializableExtra("extra_mail_header_info");
    }

    private void logPushEvent() {
        if (getIntent() == null) {
            return;
        }
        Intent lastIntent = getIntent();
        // Only the two push actions log an event; any other action logs nothing.
        if (getString(R.string.action_show_push_message).equals(lastIntent.getAction())) {
            Flurry.pushSingle();
        } else if (getString(R.string.action_show_push_message_in_folder).equals(lastIntent.getAction())) {
            Flurry.pushMultiple();
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, a push-launched screen reopens SlideStackActivity with
        // CLEAR_TOP; when getOrientation() returns 2 and the slide stack can show mail, the
        // current header goes along as "selected_mail".
        super.onBackPressed();
        if (isPushIntent(this, getIntent())) {
            Intent i = new Intent(this, SlideStackActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (getOrientation() == 2) {
                if (SlideStackActivity.supportsMailViewOnSlideStack(getResources())) {
                    i.putExtra("selected_mail", this.adapter.getHeaderInfo());
                }
            }
            startActivity(i);
        }
    }

    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        // The folder id is reset to 0 before the screen closes, whether or not it came from a
        // push.
        getDataManager().setFolderId(0L);
        if (isPushIntent(this, getIntent())) {
            Intent i = new Intent(this, SlideStackActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
        finish();
    }

    public String getCurrentMessageId() {
        return adapter.getHeaderInfo().getMessageId2();
    }

    @Override
    public MailViewFragment getMailViewFragment() {
        // The fragment is found by the adapter's tag for the current item id; null comes back when
        // the index is out of range, no fragment exists yet, or the page holds another fragment
        // type.
        if (adapter != null && viewPager.getCurrentItem() < adapter.getCount()) {
            final String tag = adapter.getFragmentTag(viewPager.getId(),
                    adapter.getItemId(viewPager.getCurrentItem()));
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof MailViewFragment) {
                return (MailViewFragment) fragment;
            }
        }
        return null;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDialogResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK with a code that RequestsCodes recognises reaches onRequestCompleted.
        if (resultCode == RESULT_OK) {
            final RequestsCodes requestsCodes = RequestsCodes.fromCode(requestCode);
            if (requestsCodes != null) {
                onRequestCompleted(requestsCodes);
            }
        }
    }

    protected boolean hasPrevious() {
        // Uses the adapter's position of the current header, while hasNext compares the pager's
        // item with the last page index.
        return adapter.findCurrentPosition() > 0;
    }

    protected boolean hasNext() {
        return viewPager.getCurrentItem() < adapter.getCount() - 1;
    }

    protected void onRequestCompleted(final RequestsCodes codes) {
        codes.logFlurryEvent();
        if (codes == RequestsCodes.REQUEST_CODE_ARCHIVE_COMPLETE) {
            Toast.makeText(this, R.string.message_archived, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isTutorialNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int currentSwipeCount = preferences.getInt("swipe_count", 0);
        int currentButtonCount = preferences.getInt("read_tutorial_count", 0);
        // Example: swipe_count 1 and read_tutorial_count 9 still show the tutorial; two swipes or
        // ten shows stop it for good.
        return  currentSwipeCount < 2 && currentButtonCount < 10;
    }

    /**
     * Animates an arrow for each direction that has a mail and counts one showing per call, but
     * only when at least one direction exists.
     */
    private void showTutorial() {
        if (isTutorialNeeded()) {
            if (hasPrevious()) {
                View leftTutorialView = findViewById(R.id.tutorial_left);
                animateTutorialView(leftTutorialView);
            }
            if (hasNext()) {
                View rightTutorialView = findViewById(R.id.tutorial_right);
                animateTutorialView(rightTutorialView);
            }
            if (hasPrevious() || hasNext()) {
                incrementReadTutorialCount();
            }
        }
    }

    private void showTutorialForMode() {
        // Swipes only raise the swipe counter, buttons show the tutorial, and INTERNAL moves do
        // neither.
        if (navigationMode == NavigationMode.SWIPE) {
            incrementSwipeCount();
        } else if (navigationMode == NavigationMode.BUTTON) {
            showTutorial();
        }
    }

    private void animateTutorialView(View view) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.read_tutorial_anim);
        // The listener shows the view for the length of the animation and hides it (GONE) at the
        // end.
        anim.setAnimationListener(new VisibilityAnimationListener(view));
        view.startAnimation(anim);
    }

    private void incrementReadTutorialCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int currentCount = preferences.getInt("read_tutorial_count", 0);
        // Read-modify-write of the counter; apply stores the new value asynchronously.
        preferences.edit().putInt("read_tutorial_count", currentCount + 1).apply();
    }

    private void incrementSwipeCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int currentCount = prefs.getInt("swipe_count", 0);
        prefs.edit().putInt("swipe_count", currentCount + 1).apply();
    }

    /**
     * Clears the tutorial counter only for a user who has never swiped; once swipe_count is above
     * 0 nothing changes.
     */
    public static void resetTutorialCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentCount = prefs.getInt("swipe_count", 0);
        if (currentCount == 0) {
            prefs.edit().putInt("read_tutorial_count", 0).apply();
        }
    }

    @Override
    public void onMailContentLoaded(String messageId) {
        // Loads of other pages are ignored; the mail is marked read and the tutorial shown only
        // when its content exists, but the options menu is refreshed either way.
        if (getCurrentMessageId().equals(messageId)) {
            Flurry.messageView();
            MailViewFragment mailViewFragment = getMailViewFragment();
            if (mailViewFragment != null && mailViewFragment.getMessageContent() != null) {
                mailViewFragment.markAsRead();
                showTutorial();
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onMailContentLoadFailed(String messageId) {
        // tutorialShown only limits this failure path to a single showing; successful loads call
        // showTutorial regardless.
        if (!tutorialShown) {
            showTutorial();
            tutorialShown = true;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        replyMenu.collapseMenu();
        // Tracking runs before currentPosition is updated, so the direction is measured from the
        // previous page.
        trackPageChange(position);
        currentPosition = position;
        markCurrentAsRead();
        clearCurrentNotifications();
        // Pages below getHeaderCount map to a header, which becomes the adapter's current one only
        // if its message id differs; any later page marks atEnd.
        if (position < adapter.getHeaderCount()) {
            if (!adapter.getHeaderAt(position).getMessageId2().equals(adapter.getHeaderInfo().getMessageId2())) {
                adapter.setHeaderInfo(adapter.getHeaderAt(position));
            }
            atEnd = false;
        } else {
            atEnd = true;
        }
        showTutorialForMode();
        // Moves made by onDataChanged skip the action bar refresh; the mode then returns to SWIPE
        // for the next user gesture.
        if (navigationMode != NavigationMode.INTERNAL) {
            getToolbar().updateActionBar(true, true);
        }
        navigationMode = NavigationMode.SWIPE;
    }

    private void trackPageChange(int position) {
        if (navigationMode == NavigationMode.SWIPE) {
            trackSwipeNavigation(position);
        } else {
            trackButtonNavigation(position);
        }
    }

    private void trackButtonNavigation(int position) {
        if (isForwardMove(position)) {
            Flurry.messageGoToNextMailClicked();
        } else {
            Flurry.messageGoToPrevMailClicked();
        }
    }

    private boolean isForwardMove(int position) {
        // Example: from page 3 to 4 counts as forward, to 2 as backward; an equal position also
        // counts as backward.
        return position - currentPosition > 0;
    }

    private void trackSwipeNavigation(int position) {
        if (isForwardMove(position)) {
            Flurry.messageScrolledToNextMail();
        } else {
            Flurry.messageScrolledToPrevMail();
        }
    }

    protected void markCurrentAsRead() {
        // Each getMailViewFragment call repeats the tag lookup; nothing is done while the fragment
        // or its content is missing.
        if (getMailViewFragment() != null && getMailViewFragment().getMessageContent() != null) {
            Flurry.messageView();
            getMailViewFragment().markAsRead();
        }
    }

    protected void clearCurrentNotifications() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().clearNotifications();
        }
    }

    @Override
    public int getContentTopPadding(boolean hasHeader) {
        // Content only needs a top offset when the action bar overlays it.
        return ActionBarFactory.isOverlayEnabled() ? getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin) : 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Kept in a field so setHeaderInfo can unregister the same instance from the old adapter.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            ReadActivity.this.onDataChanged();
        }

    };

    public T getAdapter() {
        return adapter;
    }

    /**
     * Keeps the pager on the adapter's current header. When the header is no longer in the list,
     * the pager jumps to the last page. When atEnd was set and a header now follows p, that header
     * becomes current, so the position is queried again. Example: atEnd, p 4, 10 headers: header 5
     * is chosen and the pager moves to its page without animation.
     */
    public void onDataChanged() {
        int p = adapter.findCurrentPosition();
        if (p == -1) {
            // Current header is not in the list: move to the last page
            navigationMode = NavigationMode.INTERNAL;
            viewPager.setCurrentItem(adapter.getCount() - 1, false);
        } else {
            if (viewPager.getCurrentItem() != p) {
                if (atEnd && p + 1 < adapter.getHeaderCount()) {
                    adapter.setHeaderInfo(adapter.getHeaderAt(p + 1));
                }
                navigationMode = NavigationMode.INTERNAL;
                viewPager.setCurrentItem(adapter.findCurrentPosition(), false);
            }
        }
    }

    @Override
    public void updateReplyMenuState() {
        replyMenu.updateMenuState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate as "current_header" when the activity is recreated.
        outState.putSerializable("current_header", adapter.getHeaderInfo());
    }

    private View getActionBarContainer() {
        return findViewById(R.id.action_bar_container);
    }

    /**
     * Called by setHeaderInfo with the header to open; the returned adapter must be able to find
     * that header's position.
     */
    protected abstract T createAdapter(HeaderInfo<?> headerFromIntent);

    protected abstract void setupTitle();

    /**
     * Checked in onResume before the activity hands the current mail back and closes.
     */
    protected abstract boolean canReturnToSlideStack();

    @Override
    public ActionBarController.ToolbarCallbacks getToolbarView() {
        // Created once and reused for every caller.
        if (actionBarCallback == null) {
            actionBarCallback = new ActionBarVisibilityListener();
        }
        return actionBarCallback;
    }

    public class ActionBarVisibilityListener extends ActionBarController.ActionBarCallbacksBase {
        @Override
        public void onActionBarVisibilityChanged(boolean visible) {
            // Uses actionBarController directly, so getToolbar must already have created it.
            actionBarController.updateActionBar(visible, visible);
        }
    }

    private static class VisibilityAnimationListener implements Animation.AnimationListener {
        private View view;

        private VisibilityAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Builds show and hide animators for the shadow view under the action bar. Example: bar 56 px,
     * shadow 4 px: show value 56, hide value -4, delta 60.
     */
    private class ToolbarAnimationHelper implements ActionBarController.AnimatorProvider {

        private final View shadowView;
        private final View actionBarView;

        public ToolbarAnimationHelper(View anchorView, View actionBarView) {
            this.shadowView = anchorView;
            this.actionBarView = actionBarView;
        }

        @Override
        public Animator getShowAnimator(int duration) {
            return ActionBarController.createAnimator(shadowView, getShownHeight(), getHeightDelta(), duration);
        }

        @Override
        public Animator getHideAnimator(int duration) {
            return ActionBarController.createAnimator(shadowView, getHiddenOffset(), getHeightDelta(), duration);
        }

        private int getShownHeight() {
            return actionBarView.getHeight();
        }

        private int getHiddenOffset() {
            return -shadowView.getHeight();
        }

        private int getHeightDelta() {
            return getShownHeight() - getHiddenOffset();
        }
    }

}
