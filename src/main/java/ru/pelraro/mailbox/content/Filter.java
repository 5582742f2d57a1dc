/*
 * Maps a filter rule to the ORMLite table "filter", with its conditions as an eagerly loaded
 * foreign collection of FilterCondition rows. The server id and the account are unique as a pair,
 * while the generated row id records storage order, which UserComparator sorts by.
 * getDestFolderName finds the destination by looking up the folder row with the same id and
 * account through the folders DAO.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * A server-side rule of one account: mail from the given senders is moved to a folder and
 * possibly marked read.
 */
@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements Serializable {

    private static final long serialVersionUID = -8917541209566707398L;

    public static final String TABLE_NAME = "filter";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = "account", uniqueCombo = true)
    private String mAccount;
    @DatabaseField(columnName = "folder")
    private long mDestFolder;
    @DatabaseField(columnName = "is_read")
    private boolean mRead;
    /**
     * Eager, so the conditions are loaded together with the filter; the initial empty list serves
     * a filter built in code.
     */
    @ForeignCollectionField(eager = true)
    private Collection<FilterCondition> mFrom = new ArrayList<FilterCondition>();

    Filter() {
    }

    public Filter(String id, String account, long destFolder, boolean read) {
        mId = id;
        mAccount = account;
        mDestFolder = destFolder;
        mRead = read;
    }

    public static Uri getContentUri(String account) {
        return MailContentProvider.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).appendPath(account).build();
    }

    public Collection<FilterCondition> getFrom() {
        return mFrom;
    }

    public boolean isRead() {
        return mRead;
    }

    /**
     * The name of the destination folder as stored for the filter's account, "" when it is not
     * stored.
     */
    public String getDestFolderName(Context context) {
        try {
            MailBoxFolder folder = MailContentProvider.getFoldersDao(context).queryBuilder().where()
                    .eq("_id", mDestFolder).and().eq("account", mAccount).queryForFirst();
            if (folder != null) {
                return folder.getName(context);
            }
        } catch (SQLException e) {
            // A failed query is only printed, and the method then falls through to the empty
            // string.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The order in which the user's filters were stored.
     */
    public static class UserComparator implements Comparator<Filter> {
        @Override
        public int compare(Filter lhs, Filter rhs) {
            // Ascending row id: rows 3 and 7 give -4, so row 3 sorts first.
            return lhs.mRowId - rhs.mRowId;
        }
    }
}
