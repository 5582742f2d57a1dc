/*
 * Holds the advertising settings as a row of the advertising_settings table, mapped by ORMLite
 * annotations. The row stores placement numbers, display and timing values, an allowed-folders
 * policy and a foreign reference to its AdvertisingContent. AdvertisingFactory fills an instance
 * from JSON, and isFolderAllowed decides per folder id from the policy's include and exclude
 * lists. equals and hashCode compare only the eight numeric and boolean settings, so id, last
 * refresh, allowed folders and content never affect equality. toString renders the same settings
 * as JSON using the factory's key names.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

/**
 * BaseColumns contributes only constants, and the id column here is named "id", not
 * BaseColumns._ID ("_id").
 */
@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingSettingsImpl")
public class AdvertisingSettingsImpl implements BaseColumns, AdvertisingSettings, Identifier<Long> {
    private static final Log LOG = Log.getLog(AdvertisingSettingsImpl.class);

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -1339196153012188821L;

    /**
     * AdvertisingSettings table name
     */
    public static final String TABLE_NAME = "advertising_settings";

    /**
     * AdvertisingSettings default columns
     */
    public static final String COL_NAME_FIRST_BANNER_POSITION = "first";
    public static final String COL_NAME_INTERVAL = "interval";
    public static final String COL_NAME_ADVERTISING_CONTENT = "content";
    public static final String COL_NAME_LAST_REFRESH = "last_refresh";
    public static final String COL_NAME_NEED_BOLD_TITLE = "bold_title";
    public static final String COL_NAME_MIN_LETTERS_FOR_INJECTION = "min_letters_for_injection";
    public static final String COL_NAME_ALLOWED_FOLDERS = "allowed_folders";
    public static final String COL_NAME_BANNERS_TTL = "banners_ttl";
    public static final String COL_NAME_CLOSE_DURATION = "close_duration";
    public static final String COL_NAME_PREFETCH = "prefetch_before";
    /**
     * The stored flag is the enabled form, the inverse of the JSON disable_foreground_reload
     * value. toString writes it under this column name rather than a JSON key.
     */
    public static final String COL_NAME_ENABLE_FOREGROUND_RELOAD = "reload_enabled";

    /**
     * long id
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * position of first showed banner in list
     */
    @DatabaseField(columnName = COL_NAME_FIRST_BANNER_POSITION)
    private int mFirstBannerPosition;

    /**
     * interval between banners
     */
    @DatabaseField(columnName = COL_NAME_INTERVAL)
    private int mInterval;

    /**
     * true - need bold font for title message
     */
    @DatabaseField(columnName = COL_NAME_NEED_BOLD_TITLE)
    private boolean mNeedBoldTitle;

    /**
     * Milliseconds timestamp stamped by the factory at parse time. It is copied by getCopy but
     * ignored by equals, hashCode and toString.
     */
    @DatabaseField(columnName = COL_NAME_LAST_REFRESH)
    private long mLastRefresh;

    /**
     * Value of min_letters_for_injection from the settings JSON.
     */
    @DatabaseField(columnName = COL_NAME_MIN_LETTERS_FOR_INJECTION)
    private int mLetterInjectionMin;

    /**
     * Stored as the constant's name, so renaming an AllowedFolders constant changes how existing
     * rows map back.
     */
    @DatabaseField(columnName = COL_NAME_ALLOWED_FOLDERS, dataType = DataType.ENUM_STRING)
    private AllowedFolders mAllowedFolders;

    /**
     * Declared long, although the factory reads it from JSON as an int.
     */
    @DatabaseField(columnName = COL_NAME_BANNERS_TTL)
    private long mBannerTtl;

    /**
     * Filled from close_duration, read from JSON as a long.
     */
    @DatabaseField(columnName = COL_NAME_CLOSE_DURATION)
    private long mCloseTimeout;

    @DatabaseField(columnName = COL_NAME_PREFETCH)
    private int mPrefetch;

    @DatabaseField(columnName = COL_NAME_ENABLE_FOREGROUND_RELOAD)
    private boolean mForegroundReloadEnabled;

    /**
     * Only the content's id is stored in this column. foreignAutoRefresh makes ORMLite load the
     * full content object when the settings row is queried.
     */
    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private AdvertisingContent mAdvertisingContent;

    /**
     * Package-private, so code outside this package obtains instances through the factory or
     * getCopy.
     */
    AdvertisingSettingsImpl() {

    }

    /**
     * Copies every field, including id and last refresh. The content reference and the enum are
     * shared with the source, not duplicated.
     */
    public AdvertisingSettingsImpl getCopy() {
        AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl();
        settings.setAdvertisingContent(getAdvertisingContent());
        settings.setFirstBannerPosition(getFirstPosition());
        settings.setInterval(getInterval());
        settings.setAllowedFolders(getAllowedFolders());
        settings.setBannerTtl(getBannerTtl());
        settings.setCloseTimeout(getCloseTimeout());
        settings.setNeedBoldTitle(needBoldTitle());
        settings.setPrefetch(getPrefetchDistance());
        settings.setLetterInjectionMin(getLetterInjectionMin());
        settings.setForegroundReloadEnabled(isForegroundReloadEnabled());
        settings.setId(getId());
        settings.setLastRefresh(getLastRefresh());
        return settings;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long $id) {
        this._id = $id;
    }

    @Override
    public int getFirstPosition() {
        return mFirstBannerPosition;
    }

    public void setFirstBannerPosition(int mFirstBannerPosition) {
        this.mFirstBannerPosition = mFirstBannerPosition;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int mInterval) {
        this.mInterval = mInterval;
    }

    public boolean needBoldTitle() {
        return mNeedBoldTitle;
    }

    public void setNeedBoldTitle(boolean mNeedBoldTitle) {
        this.mNeedBoldTitle = mNeedBoldTitle;
    }

    @Override
    public int getLetterInjectionMin() {
        return mLetterInjectionMin;
    }

    public void setLetterInjectionMin(int mLetterInjectionMin) {
        this.mLetterInjectionMin = mLetterInjectionMin;
    }

    @Override
    public AllowedFolders getAllowedFolders() {
        return mAllowedFolders;
    }

    public void setAllowedFolders(AllowedFolders mAllowedFolders) {
        this.mAllowedFolders = mAllowedFolders;
    }

    /**
     * A folder passes when it is in the include list, or the include list is empty, and it is not
     * in the exclude list. With INBOXONLY, folder 0 passes and folder 5 fails. With ALL, every
     * folder passes. With BASICONLY, folder -2 fails and folder 7 passes.
     */
    @Override
    public boolean isFolderAllowed(long currentFolderType) {
        Long [] firstFiltered = mAllowedFolders.getFoldersWithBanners();
        Long [] secondFiltered = mAllowedFolders.getFoldersWithoutBanners();
        // contains autoboxes the long argument, and Long.equals compares by value, so a boxed id
        // matches.
        boolean advertisingAllowed = containsFolder(currentFolderType, Arrays.asList(firstFiltered)) || isAllFoldersAllowed(firstFiltered);
        boolean secondFilterAllowed = !containsFolder(currentFolderType, Arrays.asList(secondFiltered));
        return advertisingAllowed && secondFilterAllowed;
    }

    private boolean containsFolder(long currentFolderType, List<Long> folders) {
        return folders.contains(currentFolderType);
    }

    /**
     * An empty include list means no include restriction.
     */
    private boolean isAllFoldersAllowed(Long... folders) {
        return folders.length == 0;
    }

    @Override
    public long getBannerTtl() {
        return mBannerTtl;
    }

    public void setBannerTtl(long mBannerTtl) {
        this.mBannerTtl = mBannerTtl;
    }

    public long getCloseTimeout() {
        return mCloseTimeout;
    }

    public void setCloseTimeout(long mCloseTimeout) {
        this.mCloseTimeout = mCloseTimeout;
    }

    @Override
    public int getPrefetchDistance() {
        return mPrefetch;
    }

    public void setPrefetch(int mPrefetch) {
        this.mPrefetch = mPrefetch;
    }

    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }

    public void setForegroundReloadEnabled(boolean mForegroundReloadEnabled) {
        this.mForegroundReloadEnabled = mForegroundReloadEnabled;
    }

    @Override
    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long mLastRefresh) {
        this.mLastRefresh = mLastRefresh;
    }

    public AdvertisingContent getAdvertisingContent() {
        return mAdvertisingContent;
    }

    public void setAdvertisingContent(AdvertisingContent mAdvertisingContent) {
        this.mAdvertisingContent = mAdvertisingContent;
    }

    /**
     * Omits id, last refresh and allowed folders. On JSONException it falls back to the bracketed
     * text form.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AdvertisingFactory.KEY_SETTINGS_FIRST, getFirstPosition());
            jsonObject.put(AdvertisingFactory.KEY_SETTINGS_INTERVAL, getInterval());
            jsonObject.put(AdvertisingFactory.KEY_SETTING_NEED_BOLD_TITLE, needBoldTitle());
            jsonObject.put(AdvertisingFactory.KEY_SETTING_MIN_LETTERS_FOR_INJECTION, getLetterInjectionMin());
            jsonObject.put(AdvertisingFactory.KEY_SETTINGS_BANNER_TTL, getBannerTtl());
            jsonObject.put(AdvertisingFactory.KEY_SETTINGS_CLOSE_DURATION, getCloseTimeout());
            jsonObject.put(AdvertisingFactory.KEY_SETTINGS_PREFETCH_BEFORE, getPrefetchDistance());
            jsonObject.put(COL_NAME_ENABLE_FOREGROUND_RELOAD, isForegroundReloadEnabled());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return toStringInternal();
        }
    }

    /**
     * Fallback text form that also includes the id.
     */
    private String toStringInternal() {
        StringBuilder builder = new StringBuilder();
        builder.append("AdvertisingSettings [ ")
                .append("id : ").append(getId())
                .append(", mFirstBannerPosition : ").append(getFirstPosition())
                .append(", mInterval : ").append(getInterval())
                .append(", mNeedBoldTitle : ").append(needBoldTitle())
                .append(", mLetterInjectionMin : ").append(getLetterInjectionMin())
                .append(", mBannerTtl : ").append(getBannerTtl())
                .append(", mCloseTimeout : ").append(getCloseTimeout())
                .append(", mPrefetch : ").append(getPrefetchDistance())
                .append(", mForegroundReloadEnabled : ").append(isForegroundReloadEnabled())
                .append(" ]");
        return builder.toString();
    }

    /**
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false. Long fields are
     * truncated by the int cast, which keeps equal objects hashing equally because equals compares
     * the full values.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = needBoldTitle() ? 1231 : 1237;
        result = prime * result + getFirstPosition();
        result = prime * result + (int) (getInterval());
        result = prime * result + (int) (getLetterInjectionMin());
        result = prime * result + (int) (getBannerTtl());
        result = prime * result + (int) (getCloseTimeout());
        // The foreground flag's term is added directly instead of being folded in by another
        // multiplication by the prime.
        result = prime * result + (int) (getPrefetchDistance()) + (isForegroundReloadEnabled() ? 1231 : 1237);
        return result;
    }

    /**
     * Two settings that differ only in id, last refresh, allowed folders or content compare equal.
     * The instanceof check lets subclasses compare equal as well.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AdvertisingSettingsImpl))
            return false;
        AdvertisingSettingsImpl other = (AdvertisingSettingsImpl) obj;
        if (getFirstPosition() != other.getFirstPosition())
            return false;
        if (getInterval() != other.getInterval())
            return false;
        if (getLetterInjectionMin() != other.getLetterInjectionMin())
            return false;
        if (getBannerTtl() != other.getBannerTtl())
            return false;
        if (getCloseTimeout() != other.getCloseTimeout())
            return false;
        if (getPrefetchDistance() != other.getPrefetchDistance())
            return false;
        if (needBoldTitle() != other.needBoldTitle())
            return false;
        if (isForegroundReloadEnabled() != other.isForegroundReloadEnabled())
            return false;
        return true;
    }

    /**
     * The first array is the include list, where empty means all folders. The varargs are the
     * exclude list.
     */
    public static enum AllowedFolders {
        ALL(new Long[] {}),
        INBOXONLY(new Long[]{0L}),
        /**
         * These two constants differ only in the extra ids they exclude.
         */
        EXCEPTSEARCHFOLDERS(new Long[] {}, -3L, -2L),
        BASICONLY(new Long[] {}, -3L, -2L, 500000L, 500001L);

        private final Long[] mFoldersWithBanners;
        private final Long[] mFoldersWithoutBanners;

        private AllowedFolders(Long[] folderWithBanners, Long... foldersWithoutBanners) {
            mFoldersWithBanners = folderWithBanners;
            mFoldersWithoutBanners = foldersWithoutBanners;
        }

        /**
         * Returns the enum's own array rather than a copy, so a caller that modifies it changes
         * the policy for every user of the constant.
         */
        public Long[] getFoldersWithBanners() {
            return mFoldersWithBanners;
        }

        public Long[] getFoldersWithoutBanners() {
            return mFoldersWithoutBanners;
        }
    }

}
