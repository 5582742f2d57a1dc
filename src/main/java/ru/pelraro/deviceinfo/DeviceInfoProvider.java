/*
 * Turns the JSON text of the shared DeviceInfo into a map of strings by walking its top-level
 * keys.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device info as a flat map, for outside SDKs that take it that way.
 */
public class DeviceInfoProvider {

    /**
     * The keys and values of DeviceInfo.getJson().
     */
    public Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(DeviceInfoHelper.getInstance(context).getDeviceInfo().getJson());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // If the JSON fails to parse or a value cannot be read as a string, the exception
                // is printed and the map keeps only what was put before it, possibly nothing.
                info.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
