/*
 * ORMLite entity for one tracking URL attached to a banner, stored in advertising_banner_stat with
 * the URL, the ActionType it reports and a banner_id foreign key back to its AdvertisingBanner.
 * AdvertisingBanner's eager statistic collection is filled from these rows, and its equals,
 * hashCode and toString call this class's versions. Equality uses only the URL and the action
 * type, so rows with different ids or banners can compare equal.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = AdvertisingBannerStatistic.TABLE_NAME)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingSettings")
public class AdvertisingBannerStatistic implements BaseColumns, Serializable, Identifier<Long> {
	
	private static final Log LOG = Log.getLog(AdvertisingBannerStatistic.class);
    
	private static final long serialVersionUID = -2250106724643395032L;
	
	public static final String TABLE_NAME = "advertising_banner_stat";
	
	public static final String COL_NAME_URL = "url";
	public static final String COL_NAME_TYPE = "type";
	public static final String COL_NAME_ADVERTISING_BANNER_ID = "banner_id";

	@DatabaseField(columnName = "id", generatedId = true)
	private long _id;
	@DatabaseField(columnName = COL_NAME_URL)
	private String mStatisticUrl;
	@DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.ENUM_STRING)
	private ActionType mActionType;
	/**
	 * Column matched by AdvertisingBanner's eager collection; foreignAutoRefresh makes ORMLite
	 * load the whole banner row when a statistic is read.
	 */
	@DatabaseField(columnName = COL_NAME_ADVERTISING_BANNER_ID, foreign = true, foreignAutoRefresh = true)
	private AdvertisingBanner mBanner;

	AdvertisingBannerStatistic() {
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

	public String getStatisticUrl() {
		return mStatisticUrl;
	}

	public void setStatisticUrl(String statisticUrl) {
		this.mStatisticUrl = statisticUrl;
	}

	public ActionType getActionType() {
		return mActionType;
	}

	public void setActionType(ActionType actionType) {
		this.mActionType = actionType;
	}

	public AdvertisingBanner getBanner() {
		return mBanner;
	}

	public void setBanner(AdvertisingBanner banner) {
		this.mBanner = banner;
	}
	
	@Override
	public String toString() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("url", getStatisticUrl());
			// The enum is written through its toString, e.g. "CLICK"; a null URL or type removes
			// that key instead.
			jObj.put("type", getActionType());
			return jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only when a put throws JSONException.
		return toStringInternal();
	}
	
	private String toStringInternal() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdvertisingBannerStatistic [ ")
		.append("mStatisticUrl : ")
		.append(getStatisticUrl())
		.append(", mActionType : ")
		.append(getActionType())
		.append(" ]");
		return builder.toString();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// instanceof is false for null, so null needs no separate check.
		if (!(object instanceof AdvertisingBannerStatistic)) {
			return false;
		}
		
		AdvertisingBannerStatistic statistic = (AdvertisingBannerStatistic) object;
		if (this.getStatisticUrl() == null) {
			if (statistic.getStatisticUrl() != null) {
				return false;
			}
		} else if (!getStatisticUrl().equals(statistic.getStatisticUrl())) {
			return false;
		}
		
		if (this.getActionType() == null) {
			if (statistic.getActionType() != null) {
				return false;
			}
		} else if (!getActionType().name().equals(statistic.getActionType().name())) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		int code = 0;
		// Only the URL hash is weighted by 31; the type name's hash is added as is. Both fields
		// are the ones equals checks, so equal objects get equal codes.
		code += 31 * (getStatisticUrl() != null ? getStatisticUrl().hashCode() : 0);
		code += (getActionType() != null ? getActionType().name().hashCode() : 0);
		return code;
	}
	

	/**
	 * Stored by name (ENUM_STRING) in the type column, so renaming a constant changes that stored
	 * text.
	 */
	public enum ActionType {
		SHOWNONSCROLL, CLICK, CLOSEDBYUSER
	}
}
