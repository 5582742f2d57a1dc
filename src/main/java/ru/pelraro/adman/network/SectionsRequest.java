/*
 * Builds the URL once, in the constructor. The builder is built only after DeviceInfo has had it,
 * so the string holds whatever that call added, and the caller's builder is the same object.
 */
package ru.pelraro.adman.network;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.deviceinfo.DeviceInfo;

/**
 * Asks the promo server for the zone's sections; the device fields go along as query parameters.
 */
public class SectionsRequest extends Request {

    public SectionsRequest(Uri.Builder url, Context context) {
        super(buildUrl(url, context));
    }

    private static String buildUrl(Uri.Builder url, Context context) {
        new DeviceInfo(context).appendQueryParameters(url);
        return url.build().toString();
    }
}
