/*
 * Stores, in an ORMLite table, three URLs for advertising failure kinds (inject failure, request
 * timeout, external provider error), and links each row to one AdvertisingContent through a
 * foreign column. The column-name constants serve both as the field mappings and as the JSON keys
 * in toString, so renaming one changes the schema and the text form together. Equality and hashing
 * rest only on the three URL strings. The generated id and the linked content play no part in
 * them.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = AdvertisingStatistic.TABLE_NAME)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingStatistic")
public class AdvertisingStatistic implements BaseColumns, Serializable, Identifier<Long> {
    public static final String TABLE_NAME = "advertising_statistic";
    public static final String COL_NAME_INJECT_FAIL_URL = "inject_fail";
    public static final String COL_NAME_REQUEST_TIMEOUT_URL = "request_timeout_fail";
    public static final String COL_NAME_EXTERNAL_PROVIDER_ERROR_URL = "external_provider_error";
    public static final String COL_NAME_ADVERTISING_CONTENT = "content";

    private static final long serialVersionUID = -8919247233501761169L;

    private static final Log LOG = Log.getLog(AdvertisingStatistic.class);

    /**
     * The database assigns this value on insert. Until then it stays at the primitive default of
     * 0.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_INJECT_FAIL_URL)
    private String mInjectFailUrl;
    @DatabaseField(columnName = COL_NAME_REQUEST_TIMEOUT_URL)
    private String mRequestTimeoutUrl;
    @DatabaseField(columnName = COL_NAME_EXTERNAL_PROVIDER_ERROR_URL)
    private String mExternalProviderErrorUrl;

    /**
     * As an ORMLite foreign field, this column holds only the id of the AdvertisingContent row.
     * With foreignAutoRefresh, that object is loaded in full whenever this row is queried.
     */
    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private AdvertisingContent mAdvertisingContent;


    /*package*/ AdvertisingStatistic() {
    }

    @Override
    public Long getId() {
        return _id;
    }

    /**
     * The Long argument is unboxed into the primitive field, so a null id throws
     * NullPointerException.
     */
    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public String getInjectFailUrl() {
        return mInjectFailUrl;
    }

    public void setInjectFailUrl(String injectFailUrl) {
        this.mInjectFailUrl = injectFailUrl;
    }

    public String getRequestTimeoutUrl() {
        return mRequestTimeoutUrl;
    }

    public void setRequestTimeoutUrl(String requestTimeoutUrl) {
        this.mRequestTimeoutUrl = requestTimeoutUrl;
    }

    public void setExternalProviderErrorUrl(String externalProviderErrorUrl) {
        this.mExternalProviderErrorUrl = externalProviderErrorUrl;
    }

    public String getExternalProviderErrorUrl() {
        return mExternalProviderErrorUrl;
    }

    public AdvertisingContent getAdvertisingContent() {
        return mAdvertisingContent;
    }

    public void setAdvertisingContent(AdvertisingContent advertisingContent) {
        this.mAdvertisingContent = advertisingContent;
    }

    /**
     * Builds a JSON object keyed by the same names as the database columns. It leaves out the id
     * and the linked content.
     */
    @Override
    public String toString() {
        JSONObject root = new JSONObject();
        try {
            root.put(COL_NAME_INJECT_FAIL_URL, getInjectFailUrl());
            root.put(COL_NAME_REQUEST_TIMEOUT_URL, getRequestTimeoutUrl());
            root.put(COL_NAME_EXTERNAL_PROVIDER_ERROR_URL, getExternalProviderErrorUrl());
        } catch (JSONException e) {
            e.printStackTrace();
            return toStringInternal();
        }
        return root.toString();
    }

    /**
     * Unlike the JSON form, this text also includes the id.
     */
    private String toStringInternal() {
        StringBuilder builder = new StringBuilder();
        builder.append("AdvertisingStatistic [ ")
                .append("id : ").append(getId())
                .append(", mInjectFailUrl : ").append(getInjectFailUrl())
                .append(", mRequestTimeoutUrl : ").append(getRequestTimeoutUrl())
                .append(", mExternalProviderErrorUrl : ").append(getExternalProviderErrorUrl())
                .append(" ]");
        return builder.toString();
    }

    /**
     * Two statistics are equal when each of the three URLs is either null in both or equal by
     * String.equals. Two rows with different ids or different content therefore count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AdvertisingStatistic)) {
            return false;
        }
        AdvertisingStatistic other = (AdvertisingStatistic) obj;
        // These null checks treat two null URLs as matching and let equals run on a non-null value
        // only.
        if (getInjectFailUrl() == null) {
            if (other.getInjectFailUrl() != null) {
                return false;
            }
        } else if (!getInjectFailUrl().equals(other.getInjectFailUrl())) {
            return false;
        }

        if (getRequestTimeoutUrl() == null) {
            if (other.getRequestTimeoutUrl() != null) {
                return false;
            }
        } else if (!getRequestTimeoutUrl().equals(other.getRequestTimeoutUrl())) {
            return false;
        }

        if (getExternalProviderErrorUrl() == null) {
            if (other.getExternalProviderErrorUrl() != null) {
                return false;
            }
        } else if (!getExternalProviderErrorUrl().equals(other.getExternalProviderErrorUrl())) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same three fields that equals compares, which keeps the two consistent. With all
     * URLs null, the result is ((1*31+0)*31+0)*31+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + (getInjectFailUrl() != null ? getInjectFailUrl().hashCode() : 0);
        result = prime * result
                + (getRequestTimeoutUrl() != null ? getRequestTimeoutUrl().hashCode() : 0);
        result = prime * result
                + (getExternalProviderErrorUrl() != null ? getExternalProviderErrorUrl().hashCode() : 0);
        return result;
    }
}
