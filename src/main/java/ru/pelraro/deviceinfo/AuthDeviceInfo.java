/*
 * Device description for the auth flow. getJson writes a smaller set of fields than the base
 * class, under capitalized keys. appendQueryParameters sends that whole JSON string as a single
 * "DeviceInfo" query parameter instead of separate fields.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AuthDeviceInfo")
public class AuthDeviceInfo extends DeviceInfo {

    private static final Log LOG = Log.getLog(AuthDeviceInfo.class);

    public AuthDeviceInfo(Context context) {
        super(context);
    }

    @Override
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("OS", getOs());
            json.put("AppVersion", getAppVersion());
            json.put("Device", getModel());
            json.put("Timezone", getTimezone());
            // The static getDeviceName is called here, so the name is recomputed from the Build
            // values on each call rather than read from the stored field.
            json.put("DeviceName", getDeviceName());
            putIfExist(json, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            putIfExist(json, SIM_OPERATOR_PARAM_KEY, getSimOperator());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(json.toString());
        return json.toString();
    }

    @Override
    public void appendQueryParameters(Uri.Builder builder) {
        builder.appendQueryParameter("DeviceInfo", getJson());
    }
}
