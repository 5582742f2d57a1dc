/*
 * Extends DeviceInfo with the SIM operator name, the app's package name, an Android id from
 * AndroidIdProvider and the build model, all captured once when the object is built.
 * appendQueryParameters writes these together with inherited values as query parameters on a URI
 * builder. Equality and hashing use only these four captured fields, not the inherited ones.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import ru.pelraro.deviceinfo.AndroidIdProvider;
import ru.pelraro.deviceinfo.DeviceInfo;

public class AdvertisingDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = -768475411447795358L;

    private final String mAppPackage;
    private final String mSimOperatorName;
    private final String mAndroidId;
    /**
     * Build.MODEL is read once at construction and stays fixed for this object.
     */
    private final String mDeviceName = Build.MODEL;

    public AdvertisingDeviceInfo(Context context) {
        super(context);
        // Needs a Context that provides the telephony system service.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mSimOperatorName = telephonyManager.getSimOperatorName();
        mAppPackage = context.getPackageName();
        // This id is sent twice: as device_id and again as android_id.
        mAndroidId = new AndroidIdProvider().getAndroidId(context);
    }

    public String getSimOperatorName() {
        return mSimOperatorName;
    }

    public String getAppPackage() {
        return mAppPackage;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public String getUnmodifiableDeviceName() {
        return mDeviceName;
    }

    @Override
    public void appendQueryParameters(Uri.Builder uriBuilder) {
        // Each of these parameters is appended unconditionally. getLanguage fills app_lang, lang
        // and sim_loc, and getSimOperator fills both operator_id and sim_operator_id.
        uriBuilder.appendQueryParameter("operator_name", getSimOperatorName())
                .appendQueryParameter("app", getAppPackage())
                .appendQueryParameter("operator_id", getSimOperator())
                .appendQueryParameter("euname", getUnmodifiableDeviceName())
                .appendQueryParameter("os", getOs())
                .appendQueryParameter("osver", getOsVersion())
                .appendQueryParameter("device_id", getAndroidId())
                .appendQueryParameter("app_lang", getLanguage())
                .appendQueryParameter("lang", getLanguage())
                .appendQueryParameter("timezone", getTimezone())
                .appendQueryParameter("manufacture", getVendor())
                .appendQueryParameter("sim_loc", getLanguage())
                .appendQueryParameter("sim_operator_id", getSimOperator());
        // Adds the id again under android_id through the inherited appendIfExist, unlike the
        // unconditional entries above.
        appendIfExist(uriBuilder, "android_id", getAndroidId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AdvertisingDeviceInfo)) {
            return false;
        }

        AdvertisingDeviceInfo info = (AdvertisingDeviceInfo) o;

        // Fields are compared by calling equals on this object's values, so each must be non-null;
        // inherited DeviceInfo state is not compared.
        if (!mAndroidId.equals(info.mAndroidId)) {
            return false;
        }

        if (!mAppPackage.equals(info.mAppPackage)) {
            return false;
        }

        if (!mDeviceName.equals(info.mDeviceName)) {
            return false;
        }

        if (!mSimOperatorName.equals(info.mSimOperatorName)) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        super.hashCode();
        // Combines the same four fields as equals with a multiplier of 31: code = ((package * 31 +
        // operator) * 31 + androidId) * 31 + model.
        int code = mAppPackage.hashCode();
        code = code * 31 + mSimOperatorName.hashCode();
        code = code * 31 + mAndroidId.hashCode();
        code = code * 31 + mDeviceName.hashCode();
        return code;
    }
}
