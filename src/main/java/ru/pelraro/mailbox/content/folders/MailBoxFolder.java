/*
 * An ORMLite row for one folder, holding its name, parent, access type, position, counts and last
 * message id. The static tests classify a folder by its server id alone. A parent of -1 marks a
 * top-level folder, and a non-zero access type marks a password folder.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.Identifier;

/**
 * A folder of one account. Folder ids are the server's and repeat across accounts (0 is every
 * account's inbox), so rows are keyed by a generated row id and "_id" is unique with the account.
 * Negative ids are the virtual folders that exist only in memory.
 */
@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements Serializable, Identifier<Long> {

    private static final long serialVersionUID = -2290826353744312411L;

    public static final String TABLE_NAME = "folder";

    /**
     * The only two ids isVirtual accepts.
     */
    public static final long FOLDER_ID_ALL_UNREAD = -2L;
    public static final long FOLDER_ID_ALL_FLAGGED = -3L;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    /**
     * The server's folder id, unique only together with the account column.
     */
    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private long mId;
    @DatabaseField(columnName = "account", uniqueCombo = true, index = true)
    private String mAccountName;
    @DatabaseField(columnName = "name")
    private String mName;
    /**
     * -1 means no parent; isSubFolder compares against it, so any other value, including 0, makes
     * a subfolder.
     */
    @DatabaseField(columnName = "parent")
    private long mParentId = -1;
    /**
     * 0 for an ordinary folder, otherwise the folder asks for its own password.
     */
    @DatabaseField(columnName = "access_type")
    private int mAccessType;
    @DatabaseField(columnName = "index")
    private int mIndex;
    @DatabaseField(columnName = "messages_count")
    private int mMessagesCount;
    @DatabaseField(columnName = "unread_count")
    private int mUnreadCount;
    /**
     * The id of the folder's last message, kept as a string like message ids.
     */
    @DatabaseField(columnName = "last_message_id")
    private String mLastMessageId;

    public MailBoxFolder() {
    }

    /**
     * Sets only the name and id; account stays null, parent -1 and counts 0.
     */
    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }


    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        // The Long is unboxed, so passing null throws NullPointerException.
        mId = id;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getName() {
        return mName;
    }

    public String getName(Context context) {
        return mName;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public boolean isSubFolder() {
        return mParentId != -1;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int accessType) {
        mAccessType = accessType;
    }

    public boolean isPasswordFolder() {
        return mAccessType != 0;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    /**
     * Takes a bare id, so callers can test an id without a folder object.
     */
    public static boolean isVirtual(long folderId) {
        return folderId == FOLDER_ID_ALL_UNREAD || folderId == FOLDER_ID_ALL_FLAGGED;
    }

    public static boolean isIncoming(MailBoxFolder folder) {
        return folder.mId == 0L;
    }

    /**
     * Each role test compares the server id with one fixed value, so it holds for that folder in
     * every account.
     */
    public static boolean isSpam(MailBoxFolder folder) {
        return folder.mId == 950L;
    }

    public static boolean isSent(MailBoxFolder folder) {
        return folder.mId == 500000L;
    }

    public static boolean isDraft(MailBoxFolder folder) {
        return folder.mId == 500001L;
    }

    public static boolean isTrash(MailBoxFolder folder) {
        return folder.mId == 500002L;
    }

    public static boolean isAllMail(MailBoxFolder folder) {
        return folder.mId == 500009L;
    }

    /**
     * Unlike isVirtual, these take a folder and test one virtual id each.
     */
    public static boolean isVirtualFlagged(MailBoxFolder folder) {
        return folder.mId == FOLDER_ID_ALL_FLAGGED;
    }

    public static boolean isVirtualUnread(MailBoxFolder folder) {
        return folder.mId == FOLDER_ID_ALL_UNREAD;
    }
}
