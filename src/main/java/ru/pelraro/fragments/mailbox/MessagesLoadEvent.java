/*
 * Fills the list from what is stored locally, in a fixed order: a hook first, then the adapter,
 * the loading state, the end of the event and, last, the access signal.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Puts the folder's mails from the local store into the list. Once they are in, onAccessed
 * follows, as it does when a refused access is granted later.
 */
public abstract class MessagesLoadEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {

    protected MessagesLoadEvent(T fragment, long folderId) {
        super(fragment, folderId);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        List<MailMessage> messages = getDataManager().getMailHeaders(holder, getFolderId());
        onMessagesLoaded(messages);
        // The list gets the same list object that the hook was given.
        getMailsAdapter().setMessages(messages);
        // The number of mails read sets the loading state, just as the list's item count does when
        // a further page is asked for.
        updateLoading(holder, messages.size());
        onEventComplete();
        // It comes after the event is marked complete, so it finds the list already filled.
        onAccessed();
    }

    /**
     * Called with the mails before the list shows them.
     */
    protected void onMessagesLoaded(List<MailMessage> result) {
    }
}
