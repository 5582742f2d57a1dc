/*
 * Holds one message's body and headers as an ORMLite row. ORMLite builds it empty, or the full
 * constructor builds it from the server's fields. The constructor works out the bare sender
 * address, whether reply-all is offered, and the reply-all To and Cc lists once, so they are
 * stored and read back without parsing again. ORMLite fills the three attachment collections when
 * a row is loaded. Equality and hashing use only the message id and the account, the same pair the
 * table keeps unique.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;

/**
 * The body of one message with its addresses and attachments. Like MailMessage, "_id" is unique
 * only together with the account.
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent implements Serializable, Identifier<String> {

    private static final long serialVersionUID = -4473226185318346437L;

    public static final String TABLE_NAME = "mail_message_content";

    /**
     * Generated primary key. The message's own id is mId, so the same message id can exist once
     * per account.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    @DatabaseField(columnName = "_id", uniqueCombo = true, canBeNull = false)
    private String mId;
    @DatabaseField(columnName = "account", uniqueCombo = true, canBeNull = false)
    private String mAccount;
    @DatabaseField(columnName = "mFolder")
    private long mFolder;
    /**
     * Epoch milliseconds; getFullDate wraps it in a new Date on every call.
     */
    @DatabaseField(columnName = "date")
    public long mMillis;
    @DatabaseField(columnName = "from_full")
    private String mFromFull;
    @DatabaseField(columnName = "from")
    private String mFrom;
    /**
     * The raw To header as given, while "from" keeps only the bare sender address.
     */
    @DatabaseField(columnName = "to_full")
    private String mTo;
    @DatabaseField(columnName = "cc")
    private String mCc;
    @DatabaseField(columnName = "reply_to")
    private String mReplyTo;
    @DatabaseField(columnName = "theme")
    private String mSubject;
    @DatabaseField(columnName = "body_plain")
    private String mBodyPlain;
    @DatabaseField(columnName = "body_html")
    private String mBodyHtml;
    /**
     * Decided once in the constructor from the To and Cc counts and then only stored and read.
     */
    @DatabaseField(columnName = "can_reply_all")
    private boolean mCanReplyAll;
    /**
     * Whom a reply to all goes to: the sender (its reply address) and the mail's other recipients,
     * and whom it copies; the account's own address is left out of both.
     */
    @DatabaseField(columnName = "reply_all_to")
    public String mReplyAllTo;
    /**
     * The Cc header with the account's own address removed, joined the same way as mReplyAllTo.
     */
    @DatabaseField(columnName = "reply_all_cc")
    public String mReplyAllCC;
    /**
     * Taken from the constructor argument only; it is not derived from the sizes of the
     * collections below.
     */
    @DatabaseField(columnName = "attach_count")
    private int mAttachCount;
    @DatabaseField(columnName = "attach_link_group_id")
    private String mAttachLinkGroupId;
    @DatabaseField(columnName = "attach_link_due_date")
    private String mAttachLinkDueDate;
    /**
     * Eager, so ORMLite fills the collection when the row is queried; the empty list is what a
     * constructed, unloaded object returns.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Attach> mAttachList = new ArrayList<Attach>();
    @ForeignCollectionField(eager = true)
    private Collection<AttachLink> mAttachLinks = new ArrayList<AttachLink>();
    @ForeignCollectionField(eager = true)
    private Collection<AttachCloud> mAttachmentsCloud = new ArrayList<AttachCloud>();

    /**
     * Needed by ORMLite to create rows; every field keeps its default until the ORM sets it, so
     * mFrom and the reply-all lists may be null.
     */
    public MailMessageContent() {
    }

    /**
     * A body as the server sends it; the sender's address is taken from fromFull, and reply-all
     * is offered when the mail went to more than one address.
     */
    public MailMessageContent(String id, String account, long folder, long millis, String fromFull, String to, String cc,
            String replyTo, String subject, String bodyPlain, String bodyHtml, int attachCount) {
        mId = id;
        mAccount = account;
        mFolder = folder;
        mMillis = millis;
        mFromFull = fromFull;
        ContactItem[] from = EmailAddressParser.parse(fromFull == null ? "" : fromFull);
        mFrom = from.length > 0 ? from[0].getEmail() : fromFull;
        mTo = to;
        mCc = cc;
        mReplyTo = replyTo;
        mSubject = subject;
        mBodyPlain = bodyPlain;
        mBodyHtml = bodyHtml;
        mAttachCount = attachCount;
        // Must come after mTo and mCc are set, because the count reads those fields. Example: one
        // To and one Cc address gives 2, so true; a To list of just the account gives 1, so false.
        mCanReplyAll = getRecipientsCount() > 1;
        mReplyAllTo = othersOf(account, replyTo == null || replyTo.isEmpty() ? fromFull : replyTo, to);
        mReplyAllCC = othersOf(account, cc);
    }

    /**
     * Parses each list in order, treating null as empty, and drops entries whose address equals
     * the account, ignoring case. Duplicates are kept, and the result is "" when nothing remains.
     */
    private static String othersOf(String account, String... lists) {
        StringBuilder others = new StringBuilder();
        for (String list : lists) {
            for (ContactItem item : EmailAddressParser.parse(list == null ? "" : list)) {
                if (!item.getEmail().equalsIgnoreCase(account)) {
                    // The separator goes only before the second and later entries, so there is no
                    // leading comma.
                    others.append(others.length() == 0 ? "" : ", ").append(item);
                }
            }
        }
        return others.toString();
    }

    public int getRowId() {
        return mRowId;
    }

    public void setRowId(int rowId) {
        mRowId = rowId;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public long getFolder() {
        return mFolder;
    }

    public Date getFullDate() {
        return new Date(mMillis);
    }

    public String getFromFull() {
        return mFromFull;
    }

    /**
     * The sender's address alone.
     */
    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCc;
    }

    /**
     * Parses both headers on every call instead of storing the count; an address in both To and Cc
     * counts twice.
     */
    public int getRecipientsCount() {
        return EmailAddressParser.parse(mTo == null ? "" : mTo).length
                + EmailAddressParser.parse(mCc == null ? "" : mCc).length;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public String getBodyHTML() {
        return mBodyHtml;
    }

    public boolean canReplyAll() {
        return mCanReplyAll;
    }

    public int getAttachCount() {
        return mAttachCount;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    /**
     * The group the server loads the links' file ids from, and the links' expiry dates.
     */
    public void setAttachLinkGroup(String groupId, String dueDate) {
        mAttachLinkGroupId = groupId;
        mAttachLinkDueDate = dueDate;
    }

    /**
     * The expiry dates of the links, comma separated.
     */
    public String getAttachLinkDueDate() {
        return mAttachLinkDueDate;
    }

    public Collection<Attach> getAttachList() {
        return mAttachList;
    }

    public Collection<AttachLink> getAttachLinksList() {
        return mAttachLinks;
    }

    public Collection<AttachCloud> getAttachmentsCloud() {
        return mAttachmentsCloud;
    }

    /**
     * Only the id and the account decide equality, so two loads of the same message with different
     * bodies are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailMessageContent)) return false;
        MailMessageContent that = (MailMessageContent) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, with null counting as 0, so equal objects hash
        // alike.
        return 31 * (mId != null ? mId.hashCode() : 0) + (mAccount != null ? mAccount.hashCode() : 0);
    }
}
