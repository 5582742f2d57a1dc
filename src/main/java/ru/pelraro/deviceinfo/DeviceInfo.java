/*
 * Captures the device and app details once in the constructor and exposes them as getters, a JSON
 * string and URI query parameters. Every field is final, so the snapshot never changes. The SIM
 * operator is stored raw but always leaves through getSimOperator, and the two optional keys are
 * written only when they are non-empty. Subclasses override getJson and appendQueryParameters to
 * change the keys and shape while reusing the same values.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Log;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = -116906673341019693L;
    /**
     * These keys are shared by the JSON and query output of this class and of both subclasses.
     */
    public static final String PLAY_SERVICE_PARAM_KEY = "playservices";
    public static final String SIM_OPERATOR_PARAM_KEY = "connectid";

    private static final Log LOG = Log.getLog(DeviceInfo.class);

    private final String mOs;
    private final String mOsVersion;
    private final String mVendor;
    private final String mAppVersion;
    private final String mModel;
    private final String mType;
    private final String mLanguage;
    private final String mCountry;
    private final String mTimezone;
    private final String mDeviceName;
    private final String mId;
    private final String mPlayServicesVersion;
    private final String mSimOperator;

    public DeviceInfo(Context context) {
        mOs = "Android";
        mOsVersion = android.os.Build.VERSION.RELEASE;
        mVendor = android.os.Build.MANUFACTURER;
        // The resource string is appended directly to the package name, with no separator.
        mAppVersion = context.getPackageName() + context.getResources().getString(R.string.app_version);
        mModel = android.os.Build.MODEL;
        mType = "Smartphone";
        Locale locale = context.getResources().getConfiguration().locale;
        // Language and country are joined with an underscore; for example English in the US gives
        // "en_US".
        mLanguage = locale.getLanguage() + "_" + locale.getCountry();
        mCountry = locale.getCountry();
        // The zone is computed only once, so a later zone change on the device is not reflected in
        // this object.
        mTimezone = getTimeZone();
        mDeviceName = getDeviceName();
        mId = new DeviceIdProvider().getDeviceId(context);
        mPlayServicesVersion = String.valueOf(6587000);
        mSimOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    public String getId() {
        return mId;
    }

    /**
     * The Calendar's GMT zone has no effect: getTime yields the current instant, and
     * SimpleDateFormat formats it in the default zone, so the result is the device's own zone
     * offset.
     */
    public static String getTimeZone() {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        final Date zero = c.getTime();
        final SimpleDateFormat timeZoneConverter = new SimpleDateFormat("ZZZZ");
        return timeZoneConverter.format(zero);
    }

    /**
     * Static version of the constructor's language logic that reads the current configuration, so
     * it can differ from an older stored mLanguage.
     */
    public static final String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * The manufacturer is prefixed unless the model already starts with it, case-sensitively. Acme
     * with model "Acme One" gives "Acme One", with "X1" gives "Acme X1", and acme with "Acme One"
     * gives "acme Acme One".
     */
    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /**
     * Uses lowercase keys and includes "id". A JSONException is only printed, and whatever was put
     * before it is still returned.
     */
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", mOs);
            json.put("os_version", mOsVersion);
            json.put("ver", mAppVersion);
            json.put("vendor", mVendor);
            json.put("model", mModel);
            json.put("device_type", mType);
            json.put("country", mCountry);
            json.put("language", mLanguage);
            json.put("timezone", mTimezone);
            json.put("device_name", mDeviceName);
            json.put("id", mId);
            putIfExist(json, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            putIfExist(json, SIM_OPERATOR_PARAM_KEY, getSimOperator());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(json.toString());
        return json.toString();
    }

    public String getOs() {
        return mOs;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getModel() {
        return mModel;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getPlayServicesVersion() {
        return mPlayServicesVersion;
    }

    /**
     * Both getJson and appendQueryParameters read the operator through this method, while equals
     * and hashCode use the raw field.
     */
    public String getSimOperator() {
        return AuthUtils.hashOrNull(mSimOperator);
    }

    /**
     * Unlike getJson, no "id" is sent; RegDeviceInfo adds it. The optional parameters come first
     * because appendIfExist returns the builder, which lets the fixed ones chain after it.
     */
    public void appendQueryParameters(Uri.Builder builder) {
        appendIfExist(builder, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
        appendIfExist(builder, SIM_OPERATOR_PARAM_KEY, getSimOperator())
                .appendQueryParameter("os", mOs)
                .appendQueryParameter("os_version", mOsVersion)
                .appendQueryParameter("ver", mAppVersion)
                .appendQueryParameter("vendor", mVendor)
                .appendQueryParameter("model", mModel)
                .appendQueryParameter("device_type", mType)
                .appendQueryParameter("country", mCountry)
                .appendQueryParameter("language", mLanguage)
                .appendQueryParameter("timezone", mTimezone)
                .appendQueryParameter("device_name", mDeviceName);
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so neither one writes the key.
     */
    protected void putIfExist(JSONObject json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }

    protected Uri.Builder appendIfExist(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }

    /**
     * All 13 fields are compared, with the raw SIM operator rather than its hashed form. Two
     * snapshots of one device differ if the locale, zone or app version changed between them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }

        DeviceInfo that = (DeviceInfo) o;

        if (!mAppVersion.equals(that.mAppVersion)) {
            return false;
        }
        if (!mCountry.equals(that.mCountry)) {
            return false;
        }
        if (!mDeviceName.equals(that.mDeviceName)) {
            return false;
        }
        if (!mId.equals(that.mId)) {
            return false;
        }
        if (!mLanguage.equals(that.mLanguage)) {
            return false;
        }
        if (!mModel.equals(that.mModel)) {
            return false;
        }
        if (!mOs.equals(that.mOs)) {
            return false;
        }
        if (!mOsVersion.equals(that.mOsVersion)) {
            return false;
        }
        if (!mPlayServicesVersion.equals(that.mPlayServicesVersion)) {
            return false;
        }
        if (!mSimOperator.equals(that.mSimOperator)) {
            return false;
        }
        if (!mTimezone.equals(that.mTimezone)) {
            return false;
        }
        if (!mType.equals(that.mType)) {
            return false;
        }
        if (!mVendor.equals(that.mVendor)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the same 13 fields as equals with the usual 31 multiplier, so equal objects get
     * equal hashes; the field order does not matter for that.
     */
    @Override
    public int hashCode() {
        int result = mOs.hashCode();
        result = 31 * result + mOsVersion.hashCode();
        result = 31 * result + mModel.hashCode();
        result = 31 * result + mCountry.hashCode();
        result = 31 * result + mVendor.hashCode();
        result = 31 * result + mAppVersion.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + mLanguage.hashCode();
        result = 31 * result + mTimezone.hashCode();
        result = 31 * result + mDeviceName.hashCode();
        result = 31 * result + mId.hashCode();
        result = 31 * result + mPlayServicesVersion.hashCode();
        result = 31 * result + mSimOperator.hashCode();
        return result;
    }
}
