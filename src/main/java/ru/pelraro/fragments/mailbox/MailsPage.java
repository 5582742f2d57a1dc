/*
 * onResume subscribes to account removals and reloads; onPause unsubscribes, so the notifier
 * reaches only a resumed page. A reload first rebuilds the account spinner from the data manager,
 * then runs a FoldersEvent that puts all folders into the list adapter. Folder changes reported by
 * that adapter trigger another reload, but only while resumed. Account and folder picks are passed
 * to the activity cast to FolderEditListener. Emptying a folder records an analytics event and
 * runs a CleanFolderEvent.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.FolderEditListener;
import ru.pelraro.util.Flurry;

/**
 * The second page of the main screen: the accounts to switch between and the folders of the
 * current one, with their unread counts and the buttons that empty trash and spam. A pick goes to
 * the activity, which must be a FolderEditListener. Active while the page is the one shown.
 */
public class MailsPage extends AbstractAccessFragment<MailsPage> implements MailFoldersAdapter.FolderCleanListener,
        MailFoldersAdapter2.FoldersChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, MailboxNotifier.AccountListener {

    /**
     * Parallel to the spinner's logins: spinner position n is account n, which onItemSelected
     * relies on.
     */
    private final List<MailboxProfile> mAccounts = new ArrayList<MailboxProfile>();
    private MailFoldersAdapter mFoldersAdapter;
    private Spinner mAccountsView;
    /**
     * Only stored here; whoever shows the page sets and reads it.
     */
    private boolean mActive;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * The page is about to slide in: its accounts and folders are read again.
     */
    public void onOpening() {
        // Before onCreateView there is no spinner to fill; onResume loads the page then.
        if (getView() != null) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mails_page, container, false);
        mAccountsView = (Spinner) view.findViewById(R.id.accounts);
        ListView foldersView = (ListView) view.findViewById(R.id.folders);
        // The page is both the clean listener and the folders-change listener of this adapter.
        mFoldersAdapter = new MailFoldersAdapter(getActivity(), this, this);
        foldersView.setAdapter(mFoldersAdapter);
        foldersView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MailboxNotifier.addListener(this);
        reload();
    }

    @Override
    public void onPause() {
        MailboxNotifier.removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the adapter's own registrations when the views go; a new adapter is made with
        // the next view.
        mFoldersAdapter.unregister();
        super.onDestroyView();
    }

    private CommonDataManager getDataManager() {
        return ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    private void reload() {
        showAccounts();
        executeEvent(new FoldersEvent(this));
    }

    /**
     * The spinner starts at the current account, so its first selection changes nothing.
     */
    private void showAccounts() {
        mAccounts.clear();
        mAccounts.addAll(getDataManager().getAccounts());
        List<String> logins = new ArrayList<String>();
        for (MailboxProfile account : mAccounts) {
            logins.add(account.getLogin());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, logins);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountsView.setAdapter(adapter);
        // indexOf gives -1 when the current account is not in the list, and max turns that into 0,
        // the first login.
        mAccountsView.setSelection(Math.max(0, mAccounts.indexOf(getDataManager().getMailboxContext().getProfile())));
        // The listener is set after the selection. Any later callback for the current account
        // still does nothing, because of the check in onItemSelected.
        mAccountsView.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MailboxProfile account = mAccounts.get(position);
        // Picking the account already in use is ignored, so rebuilding the spinner never switches
        // accounts.
        if (!account.equals(getDataManager().getMailboxContext().getProfile())) {
            ((FolderEditListener) getActivity()).onAccountSelected(account);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((FolderEditListener) getActivity()).onFolderEdited(mFoldersAdapter.getFolder(position));
    }

    @Override
    public void onFoldersChanged() {
        // Nothing is reloaded while paused, since onResume reloads anyway.
        if (isResumed()) {
            reload();
        }
    }

    @Override
    public void onAccountCleared(String login) {
        reload();
    }

    @Override
    public void onClean(MailBoxFolder folder) {
        // Any folder that is not trash is counted as spam for the analytics call.
        if (MailBoxFolder.isTrash(folder)) {
            Flurry.folderListClearBin();
        } else {
            Flurry.folderListClearSpam();
        }
        executeEvent(new CleanFolderEvent(this, folder.getId()));
    }

    private static class FoldersEvent extends FragmentAccessEvent<MailsPage> {

        protected FoldersEvent(MailsPage page) {
            super(page);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            List<MailBoxFolder> folders = getDataManager().getAllFolders(holder);
            // Reads all folders through the holder and gives them to the page's adapter before
            // marking the event complete.
            getFragment().mFoldersAdapter.setFolders(folders);
            onEventComplete();
        }
    }

    /**
     * The emptied folder reaches the list through the store's change.
     */
    private static class CleanFolderEvent extends FragmentAccessEvent<MailsPage> {

        private final long mFolderId;

        protected CleanFolderEvent(MailsPage page, long folderId) {
            super(page);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event passes itself as the callback of the clean.
            getDataManager().cleanFolder(holder, mFolderId, this);
        }
    }
}
