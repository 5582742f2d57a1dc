/*
 * Computes an MD5 signature over a URI's query: the parameters are listed as name-value pairs,
 * sorted, joined with "&", followed by the secret from getSecret, and hashed. Subclasses change
 * the input by overriding getQueryParams or getSecret.
 */
package ru.pelraro;

import android.net.Uri;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;

import ru.pelraro.auth.util.ParamNameValuePair;
import ru.pelraro.deviceinfo.util.Hasher;
import ru.pelraro.util.log.Log;

public class UriSignature implements HostProvider.Signature {
    private static final Log LOG = Log.getLog(UriSignature.class);

    private Uri uri;

    public UriSignature(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String getSignature() {
        // хеш от отсортированных параметров запроса вместе с секретом
        String urlWithParams = buildSortedQuery(uri) + getSecret();
        // This stays null if MD5 is unavailable, so callers can receive a null signature.
        String signature = null;
        try {
            signature = Hasher.md5(urlWithParams);
        } catch (NoSuchAlgorithmException e) {
            LOG.info(e.getMessage(), e);
        }
        return signature;
    }

    protected String buildSortedQuery(Uri uri) {
        List<NameValuePair> params = getQueryParams(uri);
        // Pairs are sorted by name, and when both pairs with an equal name are ParamNameValuePair,
        // by their index. Collections.sort is stable, so any other ties keep the order from
        // getQueryParams.
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair o1, NameValuePair o2) {
                int compareResult = o1.getName().compareTo(o2.getName());
                if (compareResult == 0 && o1 instanceof ParamNameValuePair && o2 instanceof ParamNameValuePair) {
                    compareResult = ((ParamNameValuePair)o1).getIndex() - ((ParamNameValuePair)o2).getIndex();
                }
                return compareResult;
            }
        });
        // TextUtils.join uses each pair's toString, so the signed text depends on that format.
        return TextUtils.join("&", params);
    }

    protected List<NameValuePair> getQueryParams(Uri uri) {
        Set<String> names = uri.getQueryParameterNames();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A repeated name yields one pair per value, in the order getQueryParameters returns them,
        // e.g. "a=1&a=2" gives two pairs named a.
        for (String name: new ArrayList<String>(names)) {
            List<String> values = uri.getQueryParameters(name);
            for (String value: values) {
                params.add(new ParamNameValuePair(name, value));
            }
        }
        return params;
    }

    protected String getSecret() {
        return "SIGNATURE_SECRET_PLACEHOLDER";
    }

}
