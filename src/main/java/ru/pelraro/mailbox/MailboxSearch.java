/*
 * Holds immutable, serializable mail-search criteria and renders them two ways: as query
 * parameters on a Uri.Builder and as ORMLite Where clauses over MailMessage columns. Instances
 * come only from the static factories, because the builder's build method is private, and each
 * factory sets one criterion while the text keeps its default "*". Flagged and unread can be set
 * only through forVirtualFolder, because their builder setters are private too.
 */
package ru.pelraro.mailbox;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;

public class MailboxSearch implements Serializable {

    private final String mSearchText;
    private final Boolean mFlagged;
    private final Boolean mUnread;
    private final String from;
    private final String to;
    private final String subject;

    public MailboxSearch(MailboxSearchBuilder builder) {
        mSearchText = builder.mSearchText;
        mFlagged = builder.mFlagged;
        mUnread = builder.mUnread;
        from = builder.mFrom;
        to = builder.mTo;
        subject = builder.mSubject;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * q_query is always sent, including the default "*". The Boolean filters are sent only when
     * set, as "2" for true and "1" for false, and the text filters only when non-empty; e.g.
     * forVirtualFolder(-2) yields q_query=* and q_read=2.
     */
    public Uri.Builder appendQueryParams(Uri.Builder builder) {
        builder.appendQueryParameter("q_query", mSearchText);
        if (mFlagged != null) {
            builder.appendQueryParameter("q_flag", mFlagged ? "2" : "1");
        }
        if (mUnread != null) {
            builder.appendQueryParameter("q_read", mUnread ? "2" : "1");
        }
        if (!TextUtils.isEmpty(from)) {
            builder.appendQueryParameter("q_from", from);
        }
        if (!TextUtils.isEmpty(to)) {
            builder.appendQueryParameter("q_to", to);
        }
        if (!TextUtils.isEmpty(subject)) {
            builder.appendQueryParameter("q_subj", subject);
        }
        return builder;
    }

    /**
     * Each criterion adds whole groups, counted in whereCount, and or(whereCount) joins them at
     * the end, so a message matching any one group is selected. For example, the text "foo bar"
     * with from "x" adds four text groups and one sender group, giving or(5). The Boolean filters
     * add a clause only when true.
     */
    public Where<MailMessage, Integer> addWhereClauses(Where<MailMessage, Integer> where) throws SQLException {
        int whereCount = 0;
        if("*".equals(mSearchText) || TextUtils.isEmpty(mSearchText)) {
            // search all
        } else {
            addLikeClause(where, "from_full", mSearchText);
            addLikeClause(where, "to_full", mSearchText);
            addLikeClause(where, "theme", mSearchText);
            addLikeClause(where, "snippet", mSearchText);
            whereCount+=4;
        }
        if(!TextUtils.isEmpty(from)) {
            where = addLikeClause(where, "from_full", from);
            whereCount++;
        }
        if(!TextUtils.isEmpty(to)) {
            addLikeClause(where, "to_full", to);
            whereCount++;
        }
        if(!TextUtils.isEmpty(subject)) {
            addLikeClause(where, "theme", subject);
            whereCount++;
        }
        if(mFlagged != null && mFlagged) {
            where.eq("is_flagged", true);
            whereCount++;
        }
        if(mUnread != null && mUnread) {
            where.eq("is_new", true);
            whereCount++;
        }
        // With no groups, the raw condition 0 is added in place of an OR with no operands.
        if(whereCount > 0) {
            where.or(whereCount);
        } else {
            where.raw("0");
        }
        return where;
    }

    /**
     * Splits on single spaces and ANDs one LIKE %word% per piece, so every word must occur in the
     * field: "john smith" gives like %john%, like %smith%, and(2). Two spaces in a row produce an
     * empty piece whose pattern %% matches any non-null value.
     */
    private Where<MailMessage, Integer> addLikeClause(Where<MailMessage, Integer> where, String field, String text) throws SQLException {
        String wordArray[] = text.split(" ");
        for(int i = 0; i < wordArray.length; i++) {
            where.like(field, "%" + wordArray[i] + "%");
        }
        where.and(wordArray.length);
        return where;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailboxSearch that = (MailboxSearch) o;

        if (mFlagged != null ? !mFlagged.equals(that.mFlagged) : that.mFlagged != null) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (mSearchText != null ? !mSearchText.equals(that.mSearchText) : that.mSearchText != null) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (mUnread != null ? !mUnread.equals(that.mUnread) : that.mUnread != null) return false;

        return true;
    }

    /**
     * Combines the same six fields that equals compares, using the usual multiplier 31.
     */
    @Override
    public int hashCode() {
        int result = mSearchText != null ? mSearchText.hashCode() : 0;
        result = 31 * result + (mFlagged != null ? mFlagged.hashCode() : 0);
        result = 31 * result + (mUnread != null ? mUnread.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailboxSearch{" +
                "mSearchText='" + mSearchText + '\'' +
                ", mFlagged=" + mFlagged +
                ", mUnread=" + mUnread +
                ", mFrom='" + from + '\'' +
                '}';
    }

    public static MailboxSearch forSender(String senderName) {
        return new MailboxSearchBuilder().setFrom(senderName).build();
    }

    public static MailboxSearch forText(String searchText) {
        return new MailboxSearchBuilder().setSearchText(searchText).build();
    }

    // -3 is the all-flagged virtual folder, -2 the all-unread one
    public static MailboxSearch forVirtualFolder(long folderId) {
        if(folderId == -3L) {
            return new MailboxSearchBuilder()
                    .setFlagged(true)
                    .build();
        } else if(folderId == -2L) {
            return new MailboxSearchBuilder()
                    .setUnread(true)
                    .build();
        }
        throw new IllegalArgumentException("this method only for virtual folder( MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD)");
    }


    public static class MailboxSearchBuilder {

        /**
         * The default "*" is treated like empty text by addWhereClauses, so it adds no text
         * groups.
         */
        private String mSearchText = "*";
        private Boolean mFlagged = null;
        private Boolean mUnread = null;
        private String mFrom = null;
        private String mTo = null;
        private String mSubject = null;


        public MailboxSearchBuilder() {
        }

        public MailboxSearchBuilder setSearchText(String searchText) {
            mSearchText = searchText;
            return this;
        }

        private MailboxSearchBuilder setFlagged(boolean flagged) {
            mFlagged = flagged;
            return this;
        }

        private MailboxSearchBuilder setUnread(boolean unread) {
            mUnread = unread;
            return this;
        }

        public MailboxSearchBuilder setFrom(String from) {
            mFrom = from;
            return this;
        }

        public MailboxSearchBuilder setTo(String to) {
            mTo = to;
            return this;
        }

        public MailboxSearchBuilder setSubject(String subject) {
            mSubject = subject;
            return this;
        }


        private MailboxSearch build() {
            return new MailboxSearch(this);
        }
    }

    public static MailboxSearch forRecipient(String email) {
        return new MailboxSearchBuilder().setTo(email).build();
    }

    public static MailboxSearch forSubject(String subject) {
        return new MailboxSearchBuilder().setSubject(subject).build();
    }
}
