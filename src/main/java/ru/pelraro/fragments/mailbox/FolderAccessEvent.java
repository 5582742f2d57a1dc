/*
 * Subclasses name the two adapters of their list. This class uses them to switch the list's paging
 * on or off against the folder's size, and to empty the list when access is refused. The folder id
 * is fixed at construction and is how updateLoading looks up the folder.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Access to the mails of one folder, shown in a list of the fragment. A refused access empties the
 * list rather than leaving it showing mails of another account or of a locked folder.
 */
public abstract class FolderAccessEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T> {

    private final long mFolderId;

    protected FolderAccessEvent(T fragment, long folderId) {
        super(fragment);
        mFolderId = folderId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    protected abstract BaseMailMessagesAdapter getMailsAdapter();

    protected abstract EndlessAdapter getEndlessAdapter();

    /**
     * The list asks for more only while fewer mails are loaded than the folder holds.
     */
    protected boolean updateLoading(AccessCallBackHolder holder, int loadedCount) {
        MailBoxFolder folder = getDataManager().getFolder(holder, mFolderId);
        // An unknown folder keeps paging on. With 40 of 57 mails loaded, more is true; at 57 it
        // turns false.
        boolean more = folder == null || loadedCount < folder.getMessagesCount();
        getEndlessAdapter().setLoadingEnabled(more);
        return more;
    }

    @Override
    public void onAccessDenied() {
        // The fragment may be gone by the time access is refused, and then nothing is cleared.
        if (getFragment() != null && getMailsAdapter() != null) {
            getMailsAdapter().clearMessages();
        }
    }
}
