/*
 * Packs every account's push settings into one JSON array, sends it as a single "settings" form
 * parameter without a session cookie, and ignores the reply body on success.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.auth.util.ParamNameValuePair;
import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.util.push.MultiAccountSettings;
import ru.pelraro.util.push.PushSettings;

/**
 * Tells the server, for each account of the settings, whether its new mail is pushed and to which
 * token. The settings of all accounts go in one request, which needs no session.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "push", "settings"})
public class SavePushSettingsCommand extends MailboxServerCommand<MultiAccountSettings, EmptyResult> {

    public SavePushSettingsCommand(Context context, MultiAccountSettings settings) {
        super(context, settings);
    }

    // Empty so no Mpop cookie is sent and a missing token cannot stop the request.
    @Override
    protected void setUpSession(URLConnection connection) {
    }

    // Replaces the Param-field collection: the list always holds one pair, so createEntity always
    // yields a body and the request is a POST. Two accounts give
    // settings=[{"email":…,"enabled":true,"push_token":…},{…}]; no accounts give settings=[].
    @Override
    protected List<NameValuePair> getPostParams() {
        JSONArray settings = new JSONArray();
        for (PushSettings account : getParams().getSettings()) {
            // Keys come out in HashMap order, not in the order they are put.
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("email", account.getLogin());
            values.put("enabled", account.isEnabled());
            values.put("push_token", account.getToken());
            settings.put(new JSONObject(values));
        }
        return Collections.<NameValuePair>singletonList(new ParamNameValuePair("settings", settings.toString()));
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }
}
