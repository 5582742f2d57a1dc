/*
 * Shows a virtual folder by running one server search and listing its results. The search object
 * is made once from the folder id and shared with the EndlessSearchAdapter, which pages through
 * it. The fragment, being both change notifier and search listener, receives each new search
 * request. Automatic refresh, manual refresh and update all rerun the same search; only manual
 * refresh shows the loading state first.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;

/**
 * The list of a virtual folder (all unread, all flagged), which the server finds by a search over
 * every folder. The search asks for at least 60 mails, or as many as the list holds or held
 * before (mailCount).
 */
public class VirtualFolderController extends MailListController {

    private final MailboxSearch mSearch;
    private final MailboxSearchListener mSearchListener;
    private final int mMailCount;

    /**
     * The type bound lets one fragment object serve as the messages adapter's notifier and as the
     * listener that search requests go to.
     */
    public <T extends ChangeNotifier & MailboxSearchListener> VirtualFolderController(Context context, long folderId,
            RecyclerView list, T fragment, int mailCount, MailboxCallbacks callbacks, OnStartLoadingMessage loadingListener) {
        super(context, folderId, list, callbacks, loadingListener);
        mSearch = MailboxSearch.forVirtualFolder(folderId);
        mSearchListener = fragment;
        mMailCount = mailCount;
        MessagesAdapter mailsAdapter = new MessagesAdapter(fragment, context, getAccessCallBackHolder());
        setAdapters(mailsAdapter, new EndlessSearchAdapter(context, createWrapper(mailsAdapter), mSearch, false, mailCount, fragment));
    }

    @Override
    public void requestRefreshAction() {
        search();
    }

    @Override
    public void requestRefreshActionManual() {
        getLoadingListener().onStartLoading();
        search();
    }

    @Override
    public void requestUpdateAction() {
        search();
    }

    private void search() {
        // Example: 30 mails in the list and mailCount 0 ask for 60; 120 in the list asks for 120;
        // mailCount 200 asks for 200.
        mSearchListener.onSearchUpdated(mSearch, Math.max(60, Math.max(getMailsAdapter().getItemCount(), mMailCount)));
    }

    @Override
    public String buildEditModeTitle(int messagesCount, int selectedCount) {
        // messagesCount is not used, so the title shows only the number of selected mails.
        return getContext().getString(R.string.edit_mode_title_selected, selectedCount);
    }
}
