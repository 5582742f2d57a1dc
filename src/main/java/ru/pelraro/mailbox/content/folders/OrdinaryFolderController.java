/*
 * Shows a stored folder's mail in a list that loads more pages from the server as it is scrolled.
 * The constructor pairs a MailboxContentAdapter, which reports outdated content back through
 * onContentOutdated, with an EndlessRegularAdapter wrapped around it. Every store change, outdated
 * notice or plain refresh rereads the headers and the folder from the data manager and redraws the
 * list. Manual refresh and update go to the callbacks, which ask the server.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.MailboxContentAdapter;
import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;

/**
 * The list of a folder kept in the local store: it shows what the store holds, pages through the
 * server as the list is scrolled, and follows the store as it changes.
 */
public class OrdinaryFolderController extends MailListController implements MailboxContentAdapter.ContentCallbacks {

    public OrdinaryFolderController(Context context, long folderId, RecyclerView list, ChangeNotifier notifier,
                                    MailboxCallbacks callbacks, OnStartLoadingMessage loadingListener) {
        super(context, folderId, list, callbacks, loadingListener);
        MailboxContentAdapter mailsAdapter = new MailboxContentAdapter(context, notifier, this, callbacks);
        setAdapters(mailsAdapter, new EndlessRegularAdapter(context, createWrapper(mailsAdapter), callbacks));
    }

    @Override
    public void requestRefreshAction() {
        showStoredMessages();
    }

    @Override
    public void requestRefreshActionManual() {
        // The loading state starts before the server request, so it shows while the refresh runs.
        getLoadingListener().onStartLoading();
        getCallbacks().refreshManual();
    }

    /**
     * Example: 61 mails in the list are 2 pages of 60.
     */
    @Override
    public void requestUpdateAction() {
        // With an empty list (0 + 59) / 60 is 0, so max still asks for one page.
        getCallbacks().checkNewMessages(Math.max(1, (getMailsAdapter().getItemCount() + 59) / 60));
    }

    @Override
    protected void onStoreChanged() {
        showStoredMessages();
    }

    @Override
    public void onContentOutdated() {
        showStoredMessages();
    }

    /**
     * A refused access leaves the list as it is; the events of the list ask for the access.
     */
    private void showStoredMessages() {
        try {
            // The headers are read before the folder, and both before anything is shown, so if
            // either read throws, the list keeps its previous content.
            List<MailMessage> messages = getDataManager().getMailHeaders(getAccessCallBackHolder(), getFolderId());
            MailBoxFolder folder = getDataManager().getFolder(getAccessCallBackHolder(), getFolderId());
            showMessages(messages);
            // More pages load while the folder is not stored or the store holds fewer mails than
            // the folder counts: 60 stored of 150 keeps loading on, 150 of 150 stops it.
            getEndlessAdapter().setLoadingEnabled(folder == null || messages.size() < folder.getMessagesCount());
        } catch (AccessibilityException e) {
            // shown by the list's own access events
        }
    }
}
