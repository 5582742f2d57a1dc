/*
 * Hosts a SearchMailsFragment and opens a chosen mail through openMessage, with a read intent
 * built from the fragment's current search. The fragment is created with the intent's extras only
 * on the first creation; after recreation onAttachFragment picks up the restored instance. The
 * toolbar controller and its visibility callback are created lazily, and the callback relies on
 * the controller already existing.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;

public class SearchActivity extends BaseMailActivity implements MailViewListener, StringValueListener, ToolbarHost {
    private ActionBarController actionBarController;
    private SearchMailsFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);
        // After recreation the fragment manager restores the fragment, so adding another would
        // duplicate it.
        if(savedInstanceState==null) {
            searchFragment = new SearchMailsFragment();
            final Bundle arguments = buildFragmentArguments();
            searchFragment.setArguments(arguments);
            addFragment(R.id.fragment_container, searchFragment);
        }
    }

    private Bundle buildFragmentArguments() {
        final Bundle arguments = new Bundle();
        if (getIntent() != null) {
            // Every intent extra, including the search parameters, is passed to the fragment as
            // its arguments.
            arguments.putAll(getIntent().getExtras());
        }
        return arguments;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also fires for the restored fragment, which is the only way searchFragment is set after
        // recreation.
        if (fragment instanceof SearchMailsFragment) {
            searchFragment = (SearchMailsFragment) fragment;
        }
    }

    @Override
    protected Intent getReadIntent(HeaderInfo<?> headerInfo) {
        // The read screen receives the fragment's current search together with the selected
        // header.
        return buildSearchIntent(headerInfo, searchFragment.getSearch());
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume back presses first; only when it doesn't does the activity
        // close.
        if (!searchFragment.handlesBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        finish();
    }

    @Override
    public void closeMailView() {
    }

    @Override
    public void showMail(HeaderInfo<?> headerInfo) {
        openMessage(headerInfo);
    }

    /**
     * Home (or closing the search) closes this screen.
     */
    @Override
    public void onHomeAction() {
        finish();
    }

    @Override
    public boolean hasMailViewPane() {
        // Mails always open in a separate screen rather than in a pane beside the list.
        return false;
    }

    @Override
    public int getHeaderHeight() {
        return getSupportActionBar().getHeight();
    }

    @Override
    public void onMailsListReady() {

    }

    @Override
    public ActionBarController getToolbar() {
        if(actionBarController == null) {
            // Created on first use over the fragment container and the toolbar layout, honouring
            // the auto-hide setting.
            actionBarController = ActionBarFactory.create(findViewById(R.id.fragment_container),
                    findViewById(R.id.toolbar_layout), BaseSettingsActivity.isToolbarAutoHideEnabled(this));
        }
        return actionBarController;
    }

    ActionBarController.ToolbarCallbacks actionBarCallback;

    @Override
    public ActionBarController.ToolbarCallbacks getToolbarView() {
        if(actionBarCallback == null) {
            actionBarCallback = new SearchActionBarListener();
        }
        return actionBarCallback;
    }

    public class SearchActionBarListener extends ActionBarController.ActionBarCallbacksBase {
        @Override
        public void onActionBarVisibilityChanged(boolean visible) {
            // Uses actionBarController directly, so getToolbar must have been called before
            // visibility changes arrive.
            actionBarController.updateActionBar(visible, visible);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onValueChanged(String value) {

    }

}
