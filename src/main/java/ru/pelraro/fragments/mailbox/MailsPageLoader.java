/*
 * Paging is chained through the list itself. The list's item count is the offset, the folder's
 * loading state decides whether the server is asked at all, and this event travels with the
 * request it starts.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * Asks the server for the page of the folder after the mails the list holds. The loaded headers
 * reach the list through the local store; when the folder holds no more, the list stops asking.
 */
public abstract class MailsPageLoader<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {

    protected MailsPageLoader(T fragment, long folderId) {
        super(fragment, folderId);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // The number of headers shown is where the next page begins: with 40 in the list, the
        // request starts at offset 40.
        int offset = getMailsAdapter().getItemCount();
        if (updateLoading(holder, offset)) {
            // The event itself is handed to the request along with the folder and the offset.
            getDataManager().getMailHeader(holder, getFolderId(), offset, null, this, RequestInitiator.STANDARD);
        } else {
            // Nothing more to fetch, so the event ends here without a request.
            onEventComplete();
        }
    }
}
