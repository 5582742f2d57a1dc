package ru.pelraro.fragments.mailbox;

/**
 * What a mails list asks of its owner: the mails of the folder from the local store, refreshes
 * from the server and the next page. The names are the ones the mails list fragment implements.
 */
public interface MailboxCallbacks {

    /**
     * Reads the folder's mails from the local store, then refreshes them from the server.
     */
    void loadMessages();

    /**
     * A refresh from the server that the user did not ask for.
     */
    void refreshStandard();

    /**
     * A refresh from the server that the user asked for.
     */
    void refreshManual();

    /**
     * Refreshes the mails after an action on them; pagesCount is the number of pages loaded.
     */
    void checkNewMessages(int pagesCount);

    /**
     * Loads the next page of the folder.
     */
    void loadMore();

    /**
     * The list's content was replaced. Nothing more is needed by default.
     */
    default void onContentChanged() {
    }
}
