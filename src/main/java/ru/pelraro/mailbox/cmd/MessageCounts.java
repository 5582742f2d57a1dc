/*
 * A mutable pair of deltas for a folder's total and unread counts, started from given values and
 * grown by addCount and addUnread.
 */
package ru.pelraro.mailbox.cmd;

/**
 * How much one folder's message and unread counts change.
 */
public class MessageCounts {

    private int mMessagesCount;
    private int mUnreadCount;

    public MessageCounts(int messagesCount, int unreadCount) {
        mMessagesCount = messagesCount;
        mUnreadCount = unreadCount;
    }

    /**
     * A negative count subtracts, and nothing bounds the total, so it can go below zero.
     */
    public void addCount(int count) {
        mMessagesCount += count;
    }

    public void addUnread(int count) {
        mUnreadCount += count;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
