/*
 * Persistent ORMLite entity for one native ad banner in the advertising_banners table. It holds
 * display text, styling, links and a rating, and links upward to its AdvertisingContent and
 * downward to an eagerly loaded collection of AdvertisingBannerStatistic rows. Callers fill it
 * through setters, and getMediation turns the stored mediation string into a BannerMediationType,
 * or DEFAULT when the app named by FACEBOOK_PACKAGE_NAME is not installed or the string matches no
 * constant. toString emits JSON and falls back to bracketed text on JSONException. equals and
 * hashCode ignore the database id and treat statistics as an unordered set, while compareTo orders
 * by id.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.adapter.BannerMediationType;
import ru.pelraro.util.log.Log;

/**
 * The primary key column is named "id", not the "_id" that BaseColumns._ID declares, so queries
 * against this table must use the literal "id".
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingBanner")
public class AdvertisingBanner implements BaseColumns, Serializable, Comparable<AdvertisingBanner>, Identifier<Long> {

    private static final Log LOG = Log.getLog(AdvertisingBanner.class);

    private static final long serialVersionUID = 4582997764859027933L;

    public static final String TABLE_NAME = "advertising_banners";

    public static final String COL_NAME_CALL_TO_ACTION = "call_to_action";
    public static final String COL_NAME_CAN_BE_CLOSED = "can_be_closed";
    public static final String COL_NAME_MEDIATION = "mediation";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_DESCRIPTION = "description";
    public static final String COL_NAME_EXTERN_ID = "extern_id";
    public static final String COL_NAME_RATING = "rating";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_ICON_URL = "icon_url";
    public static final String COL_NAME_TRACK_LINK = "tracking_link";
    public static final String COL_NAME_ADVERTISING_CONTENT = "content";
    public static final String COL_NAME_STATISTIC_COLLECTION = "statistic";
    public static final String COL_NAME_INVISIBLE = "invisible";
    public static final String COL_NAME_URL_SCHEME = "url_scheme";
    public static final String COL_CLOSE_TIMESTAMP = "close_timestamp";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    /**
     * ORMLite assigns this on insert because generatedId is true; until then it stays 0.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;
    @DatabaseField(columnName = COL_NAME_EXTERN_ID)
    private String mExternId;
    @DatabaseField(columnName = COL_NAME_CAN_BE_CLOSED)
    private boolean mCanBeClosed;
    /**
     * Stored in the call_to_action column; toString nests it as a "color" key inside a
     * "call-to-action" object.
     */
    @DatabaseField(columnName = COL_NAME_CALL_TO_ACTION)
    private String mCallToActionColor;
    /**
     * Raw mediation name, read only by getMediation, which upper-cases it before matching, so the
     * stored value's letter case does not matter.
     */
    @DatabaseField(columnName = COL_NAME_MEDIATION)
    private String mMediation;
    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mTitle;
    @DatabaseField(columnName = COL_NAME_DESCRIPTION)
    private String mDescription;
    @DatabaseField(columnName = COL_NAME_RATING)
    private double mRating;
    /**
     * Persisted as the enum constant's name (ENUM_STRING), so renaming a constant changes the text
     * written to and matched in the type column.
     */
    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.ENUM_STRING)
    private BannerType mBannerType;
    @DatabaseField(columnName = COL_NAME_ICON_URL)
    private String mIconUrl;
    @DatabaseField(columnName = COL_CLOSE_TIMESTAMP)
    private long mCloseTimestamp;
    @DatabaseField(columnName = COL_NAME_TRACK_LINK)
    private String mTrackLink;
    @DatabaseField(columnName = COL_NAME_URL_SCHEME)
    private String mUrlScheme;
    @Deprecated
    @DatabaseField(columnName = COL_NAME_INVISIBLE)
    private boolean mInvisible;
    /**
     * Foreign key to the owning AdvertisingContent; foreignAutoRefresh makes ORMLite load the
     * whole parent row when this banner is read, not just its id.
     */
    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private AdvertisingContent mAdvertisingContent;
    /**
     * Eager foreign collection that ORMLite fills with every AdvertisingBannerStatistic whose
     * banner_id points at this row. The ArrayList default keeps getStatistic non-null for banners
     * built in code until setStatistic replaces it.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTIC_COLLECTION, eager = true)
    private Collection<AdvertisingBannerStatistic> mStatistic = new ArrayList<AdvertisingBannerStatistic>();

    /**
     * ORMLite builds instances through this no-argument constructor, then sets the annotated
     * fields.
     */
    AdvertisingBanner() {
    }

    @Override
    public Long getId() {
        // Returns 0 for a banner that has not been inserted yet.
        return Long.valueOf(_id);
    }

    @Override
    public void setId(Long id) {
        // id must not be null, because auto-unboxing into the long field throws
        // NullPointerException.
        this._id = id;
    }

    public boolean canBeClosed() {
        return mCanBeClosed;
    }

    public void setCanBeClosed(boolean canBeClosed) {
        this.mCanBeClosed = canBeClosed;
    }

    public BannerMediationType getMediation(Context context) {
        BannerMediationType bannerMediationType;
        try {
            // The installed-app check runs first, so when that package is missing the result is
            // DEFAULT whatever mMediation holds. Otherwise the value is upper-cased and matched by
            // constant name, and a name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            bannerMediationType = isFacebookAppAbsent(context) ? BannerMediationType.DEFAULT : BannerMediationType.valueOf(mMediation.toUpperCase());
        } catch (IllegalArgumentException ex) {
            // An unknown mediation name falls back to DEFAULT instead of propagating the
            // exception.
            bannerMediationType = BannerMediationType.DEFAULT;
        }
        return bannerMediationType;
    }

    /**
     * Asks the PackageManager for the package with flags 0; only a NameNotFoundException marks it
     * absent, so any successful lookup counts as installed.
     */
    private boolean isFacebookAppAbsent(Context context) {
        boolean isAppAbsent = false;
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            isAppAbsent = true;
        }
        return isAppAbsent;
    }

    public void setMediation(String mediation) {
        this.mMediation = mediation;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getExternId() {
        return mExternId;
    }

    public void setExternId(String externId) {
        this.mExternId = externId;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        this.mRating = rating;
    }

    public BannerType getBannerType() {
        return mBannerType;
    }

    public void setBannerType(BannerType bannerType) {
        mBannerType = bannerType;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getTrackLink() {
        return mTrackLink;
    }

    public void setTrackLink(String trackLink) {
        this.mTrackLink = trackLink;
    }

    public String getUrlScheme() {
        return mUrlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.mUrlScheme = urlScheme;
    }

    public AdvertisingContent getAdvertisingContent() {
        return mAdvertisingContent;
    }

    public void setAdvertisingContent(AdvertisingContent advertisingContent) {
        this.mAdvertisingContent = advertisingContent;
    }

    public String getCallToActionColor() {
        return mCallToActionColor;
    }

    public void setCallToActionColor(String callToActionColor) {
        this.mCallToActionColor = callToActionColor;
    }

    public Collection<AdvertisingBannerStatistic> getStatistic() {
        return mStatistic;
    }

    public void setStatistic(Collection<AdvertisingBannerStatistic> statistic) {
        this.mStatistic = statistic;
    }

    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        this.mCloseTimestamp = closeTimestamp;
    }

    @Override
    public int compareTo(AdvertisingBanner another) {
        // Orders ascending by database id, so unsaved banners, all with id 0, compare as equal;
        // this order is independent of equals, which ignores the id.
        return getId().compareTo(another.getId());
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        JSONObject json;
        try {
            // The JSON keys differ from the column names: url_scheme is written as "urlscheme" and
            // tracking_link as "trackingLink".
            jObj.put("can_be_closed", canBeClosed());
            json = new JSONObject();
            json.put("color", getCallToActionColor());
            jObj.put("call-to-action", json);
            jObj.put("mediation", mMediation);
            // In org.json, putting a null value removes the key, so null text fields are simply
            // missing from the output.
            jObj.put("title", getTitle());
            jObj.put("description", getDescription());
            jObj.put("extern_id", getExternId());
            jObj.put("urlscheme", getUrlScheme());
            jObj.put("rating", getRating());
            // The enum is stored as an object, and JSONObject.toString writes its toString text as
            // a quoted string, e.g. "NATIVE".
            jObj.put("type", getBannerType());
            jObj.put("icon", getIconUrl());
            jObj.put("trackingLink", getTrackLink());
            // Builds the array by parsing the text from Arrays.toString. Each statistic's toString
            // is normally a JSON object, so "[{...}, {...}]" parses as an array, but an element
            // that fell back to bracketed text makes parsing throw JSONException, which sends this
            // method to toStringInternal.
            jObj.put("statistics", new JSONArray(Arrays.toString(getStatistic().toArray())));
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException; the plain-text form holds the same fields except the
        // url scheme.
        return toStringInternal();
    }

    private String toStringInternal() {
        StringBuilder builder = new StringBuilder();
        builder.append("AdvertisingBanner [ ")
                .append("canBeClose : ")
                .append(canBeClosed())
                .append(", callToActionColor : ")
                .append(getCallToActionColor())
                .append(", mediation : ")
                .append(mMediation)
                .append(", title : ")
                .append(getTitle())
                .append(", desc : ")
                .append(getDescription())
                .append(", externalId : ")
                .append(getExternId())
                .append(", rating : ")
                .append(getRating())
                .append(", bannerType : ")
                .append(getBannerType())
                .append(", iconUrl : ")
                .append(getIconUrl())
                .append(", trackLink : ")
                .append(getTrackLink())
                .append(", statistics : ")
                .append(Arrays.toString(getStatistic().toArray()))
                .append(" ]");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AdvertisingBanner)) {
            return false;
        }
        boolean result = true;
        AdvertisingBanner advertisingBanner = (AdvertisingBanner) o;
        // Compares the flag, the rating and each string with null-safe equality, and the banner
        // type by name. The id, close timestamp, url scheme and parent content play no part.
        if (!(canBeClosed() == advertisingBanner.canBeClosed()
                && getRating() == advertisingBanner.getRating()
                && (getCallToActionColor() == null ? advertisingBanner.getCallToActionColor() == null : getCallToActionColor().equals(advertisingBanner.getCallToActionColor()))
                && (getTitle() == null ? advertisingBanner.getTitle() == null : getTitle().equals(advertisingBanner.getTitle()))
                && (mMediation == null ? advertisingBanner.mMediation == null : mMediation.equals(advertisingBanner.mMediation))
                && (getDescription() == null ? advertisingBanner.getDescription() == null : getDescription().equals(advertisingBanner.getDescription()))
                && (getExternId() == null ? advertisingBanner.getExternId() == null : getExternId().equals(advertisingBanner.getExternId()))
                && (getBannerType() == null ? advertisingBanner.getBannerType() == null : getBannerType().name().equals(advertisingBanner.getBannerType().name()))
                && (getIconUrl() == null ? advertisingBanner.getIconUrl() == null : getIconUrl().equals(advertisingBanner.getIconUrl()))
                && (getTrackLink() == null ? advertisingBanner.getTrackLink() == null : getTrackLink().equals(advertisingBanner.getTrackLink())))) {
            result = false;
        } else if (!getStatistic().containsAll(advertisingBanner.getStatistic()) || !advertisingBanner.getStatistic().containsAll(getStatistic())) {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int code = 0;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        code = 31 * code + (canBeClosed() ? 1231 : 1237);
        code = 31 * code + (getCallToActionColor() != null ? getCallToActionColor().hashCode() : 0);
        code = 31 * code + (mMediation != null ? mMediation.hashCode() : 0);
        code = 31 * code + (getTitle() != null ? getTitle().hashCode() : 0);
        code = 31 * code + (getDescription() != null ? getDescription().hashCode() : 0);
        code = 31 * code + (getExternId() != null ? getExternId().hashCode() : 0);
        // Casts the 64-bit pattern of the rating to int, which keeps only its low 32 bits; 4.0 has
        // bits 0x4010000000000000, so it contributes 0.
        code = 31 * code + (int) Double.doubleToLongBits(getRating());
        code = 31 * code + (getBannerType() != null ? getBannerType().name().hashCode() : 0);
        code = 31 * code + (getIconUrl() != null ? getIconUrl().hashCode() : 0);
        code = 31 * code + (getTrackLink() != null ? getTrackLink().hashCode() : 0);
        // Statistic hashes are added instead of mixed with 31, so the result does not depend on
        // the collection's iteration order.
        for (AdvertisingBannerStatistic advertisingBannerStatistic : getStatistic()) {
            code = code + advertisingBannerStatistic.hashCode();
        }
        return code;
    }

    /**
     * NATIVE is the only constant; values are persisted by name in the type column.
     */
    public enum BannerType {
        NATIVE
    }

}
