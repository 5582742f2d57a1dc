/*
 * Device description for registration. getJson renames some keys ("version", "type") and writes
 * the optional keys unconditionally. appendQueryParameters adds "id" after the base parameters.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

public class RegDeviceInfo extends DeviceInfo {

    private static final Log LOG = Log.getLog(RegDeviceInfo.class);

    public RegDeviceInfo(Context context) {
        super(context);
    }

    @Override
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", getOs());
            json.put("os_version", getOsVersion());
            json.put("version", getAppVersion());
            json.put("vendor", getVendor());
            json.put("model", getModel());
            json.put("type", getType());
            json.put("country", getCountry());
            json.put("language", getLanguage());
            json.put("timezone", getTimezone());
            json.put("device_name", getDeviceName());
            json.put("id", getId());
            // Plain put is used rather than putIfExist, so an empty value is still sent, while
            // org.json removes a key whose value is null.
            json.put(PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            json.put(SIM_OPERATOR_PARAM_KEY, getSimOperator());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(json.toString());
        return json.toString();
    }

    @Override
    public void appendQueryParameters(Uri.Builder builder) {
        super.appendQueryParameters(builder);
        // The base query has no "id", so it is appended here after all the base parameters.
        builder.appendQueryParameter("id", getId());
    }
}
