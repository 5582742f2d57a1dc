/*
 * An ORMLite entity for the notification table: one row per new mail, keyed by message id, holding
 * the folder, sender, subject, snippet and time. The public constructor fills every column; the
 * package-private one is for ORMLite when it reads rows.
 */
package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * New mail has come to a folder of the account. Kept as a row while its notification shows; a
 * repeated push of the same message replaces its row.
 */
@DatabaseTable(tableName = "notification")
public class NewMailPush extends PushMessage {

    private static final long serialVersionUID = -4018270113591164392L;

    @DatabaseField(columnName = "message_id", id = true)
    private String mMessageId;
    /**
     * The folder the mail came to.
     */
    @DatabaseField(columnName = "folder_id")
    private long mFolderId;
    @DatabaseField(columnName = "sender")
    private String mSender;
    @DatabaseField(columnName = "subject")
    private String mSubject;
    @DatabaseField(columnName = "snippet")
    private String mSnippet;
    /** When the mail came, in milliseconds. */
    @DatabaseField(columnName = "time")
    private long mTimestamp;

    /**
     * ORMLite needs a no-argument constructor to create objects from rows; it then fills the
     * annotated fields itself.
     */
    NewMailPush() {
    }

    public NewMailPush(String profileId, String messageId, long folderId, String sender, String subject, String snippet, long timestamp) {
        super(profileId);
        mMessageId = messageId;
        mFolderId = folderId;
        mSender = sender;
        mSubject = subject;
        mSnippet = snippet;
        mTimestamp = timestamp;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Replaces the value of the id column.
     */
    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getSender() {
        return mSender;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
