/*
 * Sends a request with no params and builds AdvertisingContent from the KEY_INFO object inside the
 * reply's "body" object.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingFactory;

/**
 * Asks the ad server for a new chunk of in-mail ads: banners, their settings and statistics.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "ads", "chunk"})
public class RBPubNativeCommand extends ServerCommandAdapter<Void, AdvertisingContent> {

    public RBPubNativeCommand(Context context) {
        // Null params mean no Param fields are collected and there is no mailbox context, so no
        // session cookie is sent and getNoAuthInfo is null.
        super(context, null);
    }

    @Override
    protected AdvertisingContent onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            return AdvertisingFactory.getInstance().createContent(getContext(), body.getJSONObject(AdvertisingFactory.KEY_INFO));
        } catch (JSONException e) {
            // Text that is not JSON, or a missing "body" or KEY_INFO object, ends here; the
            // default delegate turns it into an AuthResult.
            throw new PostExecuteException(e);
        }
    }
}
