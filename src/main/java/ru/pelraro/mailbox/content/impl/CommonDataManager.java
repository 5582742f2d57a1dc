package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * The data manager's base: keeps each account's unread count in the account's user data
 * ("unread_count"), where the notifications read it.
 */
public abstract class CommonDataManager {

    /**
     * The unread mail of the given folders, leaving out spam and the bin.
     */
    public static int getTotalUnreadCount(List<MailBoxFolder> folders) {
        int total = 0;
        for (MailBoxFolder folder : folders) {
            if (!MailBoxFolder.isSpam(folder) && !MailBoxFolder.isTrash(folder)) {
                total += folder.getUnreadMessagesCount();
            }
        }
        return total;
    }

    public static void setUnreadCount(Context context, String login, int count) {
        AccountManager.get(context).setUserData(new Account(login, "com.my.mail"), "unread_count", String.valueOf(count));
    }
}
