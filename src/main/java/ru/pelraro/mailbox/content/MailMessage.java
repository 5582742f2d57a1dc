/*
 * Maps a message header to the ORMLite table mail_message and adds read-side helpers for the list
 * UI. The address fields keep the full header text, and getFromAddress, the concise getters and
 * getEmails parse it with EmailAddressParser on every call instead of storing parsed contacts.
 * Which address line a row shows depends on its folder id. Ordering follows the server id as a
 * string, highest first.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;

/**
 * A message header as listed in a folder. The server id ("_id") is unique only together with the
 * account, so rows are keyed by a generated row id.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements Serializable, Comparable<MailMessage>, Identifier<String> {

    private static final long serialVersionUID = 3102785634810393391L;

    public static final String TABLE_NAME = "mail_message";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    /**
     * Not null, and unique only together with account, so the same server id may appear once per
     * account.
     */
    @DatabaseField(columnName = "_id", uniqueCombo = true, canBeNull = false)
    private String mId;
    /**
     * Indexed for per-account queries.
     */
    @DatabaseField(columnName = "account", uniqueCombo = true, canBeNull = false, index = true)
    private String mAccountName;
    @DatabaseField(columnName = "mFolder")
    private long mFolder;
    @DatabaseField(columnName = "date")
    private Date mDate;
    /**
     * Full text of the sender header, which may hold several addresses; it is public and is also
     * set through setFromFull.
     */
    @DatabaseField(columnName = "from_full")
    public String mFromFull;
    @DatabaseField(columnName = "to_full")
    private String mToFull;
    @DatabaseField(columnName = "theme")
    private String mSubject;
    @DatabaseField(columnName = "snippet")
    private String mSnippet;
    @DatabaseField(columnName = "is_flagged")
    private boolean mFlagged;
    @DatabaseField(columnName = "is_new")
    private boolean mNew;
    /**
     * Local edits kept as bits and read and written whole through the bitmask accessors; this
     * class gives the bits no meaning.
     */
    @DatabaseField(columnName = "changes")
    private int mChanges;
    /**
     * Stored as the name of the enum constant; a new header starts at NORMAL.
     */
    @DatabaseField(columnName = "priority", dataType = DataType.ENUM_STRING)
    private MailPriority mPriority = MailPriority.NORMAL;
    @DatabaseField(columnName = "has_content")
    private boolean mHasContent;
    @DatabaseField(columnName = "has_attach")
    private boolean mHasAttaches;
    @DatabaseField(columnName = "is_replied")
    private boolean mReplied;
    @DatabaseField(columnName = "is_forwarded")
    private boolean mForwarded;

    public MailMessage() {
    }

    public static Uri getContentUri(String account) {
        return MailContentProvider.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).appendPath(account).build();
    }

    /**
     * Lists run from the highest message id down.
     */
    @Override
    public int compareTo(MailMessage another) {
        // Reversed string comparison: for ids "9" and "10", "9".compareTo("10") is positive ('9'
        // against '1'), so "9" sorts before "10". Ids compare character by character, not
        // numerically, and a null id throws NullPointerException.
        return another.mId.compareTo(mId);
    }

    public int getRowId() {
        return mRowId;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public long getFolder() {
        return mFolder;
    }

    public void setFolder(long folder) {
        mFolder = folder;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setFromFull(String fromFull) {
        mFromFull = fromFull;
    }

    public void setToFull(String toFull) {
        mToFull = toFull;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public boolean isNew() {
        return mNew;
    }

    public void setIsNew(boolean isNew) {
        mNew = isNew;
    }

    public int getLocalChangesBitmask() {
        return mChanges;
    }

    public void setLocalChangesBitmask(int changes) {
        mChanges = changes;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority;
    }

    public void setHasContent(boolean hasContent) {
        mHasContent = hasContent;
    }

    public boolean hasAttaches() {
        return mHasAttaches;
    }

    public void setHasAttaches(boolean hasAttaches) {
        mHasAttaches = hasAttaches;
    }

    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    /**
     * Time of day for today's mail, otherwise the date.
     */
    public String getFormattedStr(Context context) {
        // A null date becomes 0, the epoch, which is not today, so it is shown as a date.
        long time = mDate == null ? 0 : mDate.getTime();
        return DateUtils.formatDateTime(context, time, DateUtils.isToday(time) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public String getFromAddress() {
        // A null header is parsed as empty text; when nothing parses, the raw header, possibly
        // null, is returned instead of an address.
        ContactItem[] from = EmailAddressParser.parse(mFromFull == null ? "" : mFromFull);
        return from.length > 0 ? from[0].getEmail() : mFromFull;
    }

    public String getFromConcise(Context context) {
        return concise(context, mFromFull);
    }

    public String getToConcise(Context context) {
        return concise(context, mToFull);
    }

    /**
     * The display names of the addresses, comma separated.
     */
    private static String concise(Context context, String addresses) {
        StringBuilder names = new StringBuilder();
        for (ContactItem item : EmailAddressParser.parse(addresses == null ? "" : addresses)) {
            // The separator goes before every name except the first, so names A and B give "A, B".
            names.append(names.length() > 0 ? ", " : "").append(item.getDisplayName());
        }
        // No parsed names, including a null or empty header, gives the from_is_empty string for
        // the sender and recipient getters alike.
        return names.length() > 0 ? names.toString() : context.getString(R.string.from_is_empty);
    }

    /**
     * The people the list shows for the message: the recipients in sent mail and drafts (as the
     * list does), the sender otherwise.
     */
    public List<ContactItem> getEmails() {
        // The two folder ids compared here select the recipient line; every other folder uses the
        // sender line.
        String addresses = mFolder == 500000L || mFolder == 500001L ? mToFull : mFromFull;
        // Arrays.asList gives a fixed-size list: callers can set elements but cannot add or remove
        // them.
        return Arrays.asList(EmailAddressParser.parse(addresses == null ? "" : addresses));
    }

    public String getEmail() {
        List<ContactItem> emails = getEmails();
        // null when the chosen header yields no address.
        return emails.isEmpty() ? null : emails.get(0).getEmail();
    }

    public String getName() {
        List<ContactItem> emails = getEmails();
        // Falls back to the address when the first contact has no name; with no contacts both
        // checks lead to getEmail, which gives null.
        return emails.isEmpty() || TextUtils.isEmpty(emails.get(0).getName()) ? getEmail() : emails.get(0).getName();
    }

    /**
     * No avatar address is kept with a header; the image loader then finds the picture by the
     * address.
     */
    public String getAvatarUrl(Context context, int size) {
        return null;
    }
}
