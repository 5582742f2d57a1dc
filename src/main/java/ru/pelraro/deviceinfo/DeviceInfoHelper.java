/*
 * Keeps one helper per process, bound to the application context. The device id is read through
 * DeviceIdProvider on every call, while DeviceInfo is built lazily once and then reused.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

/**
 * One per process: the installation id and the device info sent with every request.
 */
public class DeviceInfoHelper {

    private static DeviceInfoHelper sInstance;

    private final Context mContext;
    private DeviceInfo mDeviceInfo;

    private DeviceInfoHelper(Context context) {
        // The application context is kept rather than the caller's, so a passed activity is not
        // held, and getInstance compares against this value.
        mContext = context.getApplicationContext();
    }

    /**
     * Made again only when the application context changes, which happens between tests only.
     */
    public static synchronized DeviceInfoHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DeviceInfoHelper(context);
        }
        return sInstance;
    }

    public String getDeviceId() {
        return new DeviceIdProvider().getDeviceId(mContext);
    }

    /**
     * Synchronized so that two first calls cannot build two DeviceInfo objects.
     */
    public synchronized DeviceInfo getDeviceInfo() {
        if (mDeviceInfo == null) {
            mDeviceInfo = new DeviceInfo(mContext);
        }
        return mDeviceInfo;
    }
}
