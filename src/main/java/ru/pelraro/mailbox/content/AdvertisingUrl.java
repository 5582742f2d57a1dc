/*
 * Stores, in an ORMLite table, a URL together with an action message and an attempt counter. It
 * also declares string constants for action kinds such as DELETE, CLICK, SCROLL and the three
 * failure kinds. Equality and hashing depend on the URL alone.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl implements BaseColumns, Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "advertising";

    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_ACTION_MESSAGE = "action_message";
    public static final String COL_NAME_ATTEMPT_COUNT = "attempt_count";

    public static final String ACTION_MESSAGE_DELETE = "DELETE";
    public static final String ACTION_MESSAGE_CLICK = "CLICK";
    public static final String ACTION_MESSAGE_SCROLL = "SCROLL";
    public static final String ACTION_MESSAGE_INJECT_FAIL = "INJECT_FAIL";
    public static final String ACTION_MESSAGE_REQUEST_TIMEOUT = "REQUEST_TIMEOUT";
    public static final String ACTION_MESSAGE_EXTERNAL_PROVIDER_ERROR = "EXTERNAL_PROVIDER_ERROR";

    private static final long serialVersionUID = 7422019842447087724L;

    /**
     * The database generates this id on insert. Before that, getId returns 0.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;
    @DatabaseField(columnName = COL_NAME_ACTION_MESSAGE)
    private String mActionMessage;
    /**
     * Stored as a primitive int, so a new object starts with a count of 0, not null.
     */
    @DatabaseField(columnName = COL_NAME_ATTEMPT_COUNT)
    private int mAttemptCount;

    /*package*/ AdvertisingUrl() {
    }

    @Override
    public Long getId() {
        return this._id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getAttemptCount() {
        return mAttemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        mAttemptCount = attemptCount;
    }

    public String getActionMessage() {
        return mActionMessage;
    }

    public void setActionMessage(String actionMessage) {
        mActionMessage = actionMessage;
    }

    /**
     * The action message is left out of this text, although it is a persisted column.
     */
    @Override
    public String toString() {
        return "AdvertisingUrl{" +
                "_id=" + _id +
                ", mUrl='" + mUrl + '\'' +
                ", mAttemptCount=" + mAttemptCount +
                '}';
    }

    /**
     * Only mUrl is compared, and two null URLs count as equal. Entries with the same URL but
     * different actions, counts or ids are therefore equal, and they collapse into one in a
     * HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdvertisingUrl)) return false;

        AdvertisingUrl other = (AdvertisingUrl) o;

        return !(mUrl != null ? !mUrl.equals(other.mUrl) : other.mUrl != null);
    }

    /**
     * Returns the URL's hash, or 0 when it is null, which matches the single field that equals
     * compares.
     */
    @Override
    public int hashCode() {
        return mUrl != null ? mUrl.hashCode() : 0;
    }
}
