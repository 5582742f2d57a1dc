/*
 * Accumulates per-folder message and unread count deltas, keyed by folder id, with an entry
 * created at zero on first use. Callers add signed amounts, so a value can go negative, as
 * UpdateMailMessageFlag does with -1.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.Map;

public class FolderUnreadCounters {
    private final Map<Long, MessageCounts> counters = new HashMap<Long, MessageCounts>();

    private MessageCounts getOrCreateCounter(long folderId) {
        MessageCounts messageCounts = counters.get(folderId);
        if (messageCounts == null) {
            messageCounts = new MessageCounts(0, 0);
            counters.put(folderId, messageCounts);
        }
        return messageCounts;
    }

    public void addCount(long folderId, int count) {
        getOrCreateCounter(folderId).addCount(count);
    }

    public void addUnread(long folderId, int count) {
        getOrCreateCounter(folderId).addUnread(count);
    }

    /**
     * Returns the live map, not a copy; changes made through it are seen by this object.
     */
    public Map<Long, MessageCounts> getCounters() {
        return counters;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (long folderId : counters.keySet()) {
            builder.append(" Folder= " + folderId + " unread= " + counters.get(folderId).getUnreadCount() + " count=" + counters.get(folderId).getMessagesCount() + " | ");
        }
        return builder.toString();
    }
}
