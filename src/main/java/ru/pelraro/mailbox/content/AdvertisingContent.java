/*
 * ORMLite entity at the top of the advertising data. One advertising_content row points to an
 * AdvertisingSettingsImpl and an AdvertisingStatistic by their id columns and owns an eagerly
 * loaded collection of AdvertisingBanner rows whose content column refers back to it. Loading a
 * content row therefore also loads its settings, statistics and banners, and through each banner
 * that banner's statistic rows. equals treats banners as an unordered set, and compareTo sorts the
 * highest id first.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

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

import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = AdvertisingContent.TABLE_NAME)
public class AdvertisingContent implements BaseColumns, Serializable, Comparable<AdvertisingContent>, Identifier<Long> {

    private static final long serialVersionUID = -6749539232476043866L;

    private static final Log LOG = Log.getLog(AdvertisingContent.class);

    public static final String TABLE_NAME = "advertising_content";

    public static final String COL_NAME_SETTINGS = "settings";
    public static final String COL_NAME_STATISTIC = "statistics";
    public static final String COL_NAME_BANNERS = "banners";

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;
    /**
     * foreignColumnName = "id" joins on the settings table's id column; foreignAutoRefresh loads
     * the whole settings object on read.
     */
    @DatabaseField(columnName = COL_NAME_SETTINGS, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private AdvertisingSettingsImpl mAdvertisingSettings;
    @DatabaseField(columnName = COL_NAME_STATISTIC, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private AdvertisingStatistic mAdvertisingStatistic;
    /**
     * ORMLite fills this with every AdvertisingBanner whose content column equals this row's id.
     * The ArrayList default keeps getBanners non-null for objects built in code until
     * setAdvertisingBanners replaces it.
     */
    @ForeignCollectionField(columnName = COL_NAME_BANNERS, eager = true)
    private Collection<AdvertisingBanner> mAdvertisingBanners = new ArrayList<AdvertisingBanner>();

    AdvertisingContent() {
    }

    @Override
    public Long getId() {
        return Long.valueOf(_id);
    }

    @Override
    public void setId(Long id) {
        // id must not be null, because longValue() on a null Long throws NullPointerException.
        this._id = id.longValue();
    }

    public AdvertisingSettingsImpl getSettings() {
        return mAdvertisingSettings;
    }

    public void setAdvertisingSettings(AdvertisingSettingsImpl advertisingSettings) {
        mAdvertisingSettings = advertisingSettings;
    }

    public AdvertisingStatistic getAdvertisingStatistic() {
        return mAdvertisingStatistic;
    }

    public void setAdvertisingStatistic(AdvertisingStatistic advertisingStatistic) {
        this.mAdvertisingStatistic = advertisingStatistic;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mAdvertisingBanners;
    }

    public void setAdvertisingBanners(Collection<AdvertisingBanner> advertisingBanners) {
        this.mAdvertisingBanners = advertisingBanners;
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            // Settings and statistics are put as plain objects, so their toString text appears as
            // quoted JSON strings, not nested objects; a null one removes its key.
            jObj.put("settings", getSettings());
            jObj.put("statistics", getAdvertisingStatistic());
            // As in AdvertisingBanner.toString, the joined toString texts of the banners are
            // parsed back as a JSON array; a banner that fell back to bracketed text makes this
            // throw JSONException and switches to toStringInternal.
            jObj.put("banners", new JSONArray(Arrays.toString(getBanners().toArray())));
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return toStringInternal();
    }

    private String toStringInternal() {
        StringBuilder builder = new StringBuilder();
        builder.append("AdvertisingContent [ ")
                .append(", settings : ").append(getSettings())
                .append(", stats : ")
                .append(getAdvertisingStatistic())
                .append(", banners : ")
                .append(Arrays.toString(getBanners().toArray()))
                .append(" ]");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AdvertisingContent)) {
            return false;
        }

        AdvertisingContent advertisingContent = (AdvertisingContent) o;
        // Settings and statistics are compared with their own equals, null-safely; the id is not
        // compared.
        if (!(getSettings() == null ? advertisingContent.getSettings() == null : getSettings().equals(advertisingContent.getSettings()))
                || !(getAdvertisingStatistic() == null ? advertisingContent.getAdvertisingStatistic() == null : getAdvertisingStatistic().equals(advertisingContent.getAdvertisingStatistic()))) {
            return false;
        }

        // Banners are compared as sets in both directions using AdvertisingBanner.equals, so their
        // order and repeats do not count.
        if (!getBanners().containsAll(advertisingContent.getBanners()) || !advertisingContent.getBanners().containsAll(getBanners())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and sums the parts, so banner order does not change the result; settings and
        // statistics must be non-null, since hashCode is called on them directly.
        int code = 1;
        code += getSettings().hashCode();
        code += getAdvertisingStatistic().hashCode();
        for (AdvertisingBanner advertisingBanner : getBanners()) {
            code += advertisingBanner.hashCode();
        }
        return code;
    }

    @Override
    public int compareTo(AdvertisingContent another) {
        // The operands are swapped, so the ordering is descending by id: content with id 7 sorts
        // before content with id 3.
        return another.getId().compareTo(getId());
    }

}
