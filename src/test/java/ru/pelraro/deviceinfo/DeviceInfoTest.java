/*
 * Checks which device fields DeviceInfo adds as separate query parameters under Robolectric. It
 * also checks that AuthDeviceInfo packs its fields into a single JSON DeviceInfo parameter with
 * its own key names.
 */
package ru.pelraro.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void queryCarriesTheDeviceFieldsButNoId() {
        Uri.Builder builder = new Uri.Builder();
        new DeviceInfo(mContext).appendQueryParameters(builder);
        Uri uri = builder.build();

        assertEquals("Android", uri.getQueryParameter("os"));
        // The package name and the version are joined with no separator.
        assertEquals("com.my.mail1.0", uri.getQueryParameter("ver"));
        assertEquals("Smartphone", uri.getQueryParameter("device_type"));
        assertEquals("6587000", uri.getQueryParameter(DeviceInfo.PLAY_SERVICE_PARAM_KEY));
        assertNotNull(uri.getQueryParameter("device_name"));
        // Robolectric reports no SIM operator, so the parameter is left out, and no device id is
        // added either.
        assertNull(uri.getQueryParameter(DeviceInfo.SIM_OPERATOR_PARAM_KEY));
        assertNull(uri.getQueryParameter("id"));
    }

    @Test
    public void authInfoGoesAsOneJsonParameter() throws Exception {
        Uri.Builder builder = new Uri.Builder();
        new AuthDeviceInfo(mContext).appendQueryParameters(builder);
        Uri uri = builder.build();

        // The auth variant adds no loose fields; OS and AppVersion live only inside the JSON.
        assertNull(uri.getQueryParameter("os"));
        JSONObject json = new JSONObject(uri.getQueryParameter("DeviceInfo"));
        assertEquals("Android", json.getString("OS"));
        assertEquals("com.my.mail1.0", json.getString("AppVersion"));
    }
}
