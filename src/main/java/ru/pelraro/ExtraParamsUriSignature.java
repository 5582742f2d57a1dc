/*
 * Signs a URI like UriSignature, but the hash also covers extra name-value pairs besides the URI's
 * own query parameters.
 */
package ru.pelraro;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ExtraParamsUriSignature extends UriSignature {

    private List<NameValuePair> extraParams;

    public ExtraParamsUriSignature(Uri uri, List<NameValuePair> extraParams) {
        super(uri);
        this.extraParams = extraParams;
    }

    @Override
    public List<NameValuePair> getQueryParams(Uri uri) {
        List<NameValuePair> params = super.getQueryParams(uri);
        // Extras come first, and a URI pair is added only if extraParams.contains finds no equal
        // pair, so a pair present in both is hashed once.
        List<NameValuePair> res = new ArrayList<>(extraParams);
        for (NameValuePair param: params) {
            if (!extraParams.contains(param)) {
                res.add(param);
            }
        }
        return res;
    }
}
