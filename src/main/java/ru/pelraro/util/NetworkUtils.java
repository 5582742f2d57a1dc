/*
 * Small helpers: a connectivity check through ConnectivityManager, and a search of identified
 * items for an id.
 */
package ru.pelraro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import ru.pelraro.mailbox.content.Identifier;

public class NetworkUtils {

    /**
     * True when there is an active network that is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Whether one of the items (a null list has none) has the given id.
     */
    public static boolean containsCode(List<? extends Identifier<Long>> items, long code) {
        if (items != null) {
            for (Identifier<Long> item : items) {
                // getId() returns a Long that is unboxed for the comparison, so ids match by
                // value, not by object.
                if (item.getId() == code) {
                    return true;
                }
            }
        }
        return false;
    }
}
