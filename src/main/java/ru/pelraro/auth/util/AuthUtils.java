/*
 * Static helpers used around sign-in: a network connectivity check, enlarging a view's touch area
 * through its parent's TouchDelegate, picking the first non-empty string, MD5-hashing an email,
 * and reading the device advertising ID. The methods share no state and do not call each other,
 * except that hashOrNull goes through hash. Failures in hashing and in the advertising ID lookup
 * are printed and returned as null rather than thrown.
 */
package ru.pelraro.auth.util;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.deviceinfo.util.Hasher;
import ru.pelraro.util.log.Log;

public class AuthUtils {

    private static final Log log = Log.getLog(AuthUtils.class);

    /**
     * A missing ConnectivityManager or no active network gives false. A network that is still
     * connecting already counts as connected.
     */
    public static final boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * The padding is truncated toward zero, so 7.9 becomes 7, and the same value is applied to all
     * four sides.
     */
    public static void setTouchPadding(final View v, float p) {
        int px = (int) p;
        expandTouchArea(v, px, px, px, px);
    }

    /**
     * The view's parent must be a non-null View, because it is cast without a check. The work is
     * posted to the parent so the hit rect is read after layout; read earlier, it could still be
     * empty. The parent's existing TouchDelegate is replaced. For example, a hit rect of
     * (10,10,50,50) with 8 on every side becomes (2,2,58,58).
     */
    public static void expandTouchArea(final View bigView, final int left, final int right, final int top, final int bottom) {
        final View parent = (View) bigView.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect bounds = new Rect();
                bigView.getHitRect(bounds); //view bounds
                bounds.top -= top;
                bounds.left -= left;
                bounds.right += right;
                bounds.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(bounds, bigView));
            }
        });
    }

    /**
     * Null and empty items are skipped alike. When no item qualifies, or no items are passed, the
     * result is the empty string rather than null.
     */
    public static String firstNotEmpty(String... items) {
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
                return item;
            }
        }

        return "";
    }

    /**
     * Returns null for a null or empty email. Otherwise it returns the MD5 from Hasher, which can
     * still be null when the algorithm is unavailable.
     */
    public static String hashOrNull(String email) {
        return TextUtils.isEmpty(email) ? null : hash(email);
    }

    private static String hash(String str) {
        String result = null;
        try {
            result = Hasher.md5(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The Play services lookup blocks, so this must run off the main thread. Any of the three
     * caught failures leaves adId null, and that null is returned.
     */
    public static String getAdvertisingId(Context activity) {
        String adId = null;
        try {
            AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            adId = adIdInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return adId;
    }
}
