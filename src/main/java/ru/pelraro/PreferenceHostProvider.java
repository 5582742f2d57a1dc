/*
 * Supplies the scheme and host for request URIs, reading each from default SharedPreferences under
 * a key suffixed with keyEndName and falling back to string resources. It also builds a user-agent
 * string and appends fixed client, device and advertising parameters, plus optional extras, to a
 * Uri.Builder, then the signature as md5_signature. clearPreferences deletes the two stored keys,
 * after which getScheme and getHost return the resource defaults again.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceInfoHelper;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PreferenceHostProvider")
public class PreferenceHostProvider implements HostProvider {
    private final static Log LOG = Log.getLog(PreferenceHostProvider.class);

    private final Context context;
    private final SharedPreferences preferences;
    private final String schemeKey;
    private final String hostKey;
    private final String defaultScheme;
    private final String defaultHost;
    /**
     * Optional; when null, appendParams adds none of the extras-based parameters and getDeviceInfo
     * asks DeviceInfoHelper.
     */
    private Bundle extras;

    public PreferenceHostProvider(Context context, String keyEndName, int defaultSchemeResId, int defaultHostResId) {
        this(context, keyEndName, defaultSchemeResId, defaultHostResId, null);
    }

    public PreferenceHostProvider(Context context, String keyEndName, int defaultSchemeResId, int defaultHostResId, Bundle extras) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // These keys must match the ones clearPreferences() builds from the same prefixes, e.g.
        // keyEndName "auth" gives "ru.pelraro.preference_scheme_auth".
        this.schemeKey = "ru.pelraro.preference_scheme_" + keyEndName;
        this.hostKey = "ru.pelraro.preference_host_" + keyEndName;
        // The defaults are resolved once here, but the stored overrides are re-read on every
        // getScheme or getHost call, so a preference change takes effect without a new instance.
        this.defaultScheme = context.getString(defaultSchemeResId);
        this.defaultHost = context.getString(defaultHostResId);
        this.extras = extras;
    }

    public Context getContext() {
        return context;
    }

    public String getScheme() {
        return preferences.getString(schemeKey, defaultScheme);
    }

    public String getHost() {
        return preferences.getString(hostKey, defaultHost);
    }

    @Override
    public Uri.Builder buildBaseUri() {
        // encodedAuthority takes the host as given, so a stored value with a port such as
        // "host:8080" is used unchanged.
        return new Uri.Builder()
                .scheme(getScheme())
                .encodedAuthority(getHost());
    }

    @Override
    public String getUserAgent() {
        // The result is "mobmail android <versionName> <packageName>"; if the package lookup
        // fails, only the prefix with its trailing space is returned.
        String userAgent = "mobmail android ";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent += packageInfo.versionName + " " + packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.info("error while retrieving app version info", e);
        }
        return userAgent;
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        DeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(context);

        uri.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("DeviceID", deviceInfoHelper.getDeviceId())
                .appendQueryParameter("client", "mobile");

        getDeviceInfo(deviceInfoHelper).appendQueryParameters(uri);

        String advertisingId = AuthUtils.getAdvertisingId(context);
        if (advertisingId != null) {
            uri.appendQueryParameter("idfa", advertisingId);
        }
        // Each extras entry maps a Bundle key to a different query name, e.g. Bundle key "extenid"
        // becomes query parameter "appsflyerid"; appendExtra skips entries that are absent.
        if(extras != null) {
            appendExtra(uri, "appsflyerid", "extenid");
            appendExtra(uri, "current", "authCurrent");
            appendExtra(uri, "first", "authFirst");
        }
    }

    private void appendExtra(Uri.Builder uri, String param, String key) {
        String value = extras.getString(key);
        if(value!=null) {
            uri.appendQueryParameter(param, value);
        }
    }

    protected DeviceInfo getDeviceInfo(DeviceInfoHelper deviceInfoHelper) {
        if(extras != null && extras.containsKey("deviceInfo")) {
            // The cast assumes the value stored under "deviceInfo" is a DeviceInfo; any other type
            // throws ClassCastException.
            return (DeviceInfo)extras.getSerializable("deviceInfo");
        } else {
            return deviceInfoHelper.getDeviceInfo();
        }
    }

    @Override
    public void appendSignature(Uri.Builder uri, HostProvider.Signature signature) {
        uri.appendQueryParameter("md5_signature", signature.getSignature());
    }

    public static void clearPreferences(Context context, String keyEndName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String schemeKey = "ru.pelraro.preference_scheme_" + keyEndName;
        String hostKey = "ru.pelraro.preference_host_" + keyEndName;
        // commit() writes synchronously, so once this returns, getScheme and getHost on any
        // instance with the same keyEndName give the defaults.
        preferences.edit().remove(schemeKey).remove(hostKey).commit();
    }
}
