/*
 * Fetches the profile from user/get. onPostExecuteRequest then stores a display name built from
 * the first and last name under a per-login key. The caller only gets an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Asks for the account's profile and keeps the user's name where AccountPhoneSettingsActivity
 * reads it ("prefs_key_user_name_" + login).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "user", "get"})
public class UpdateUserDataCommand extends MailboxServerCommand<MailboxContextHolder, EmptyResult> {

    public UpdateUserDataCommand(Context context, MailboxContextHolder params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without body, or one that is not JSON, throws JSONException and nothing is
            // stored.
            JSONObject profile = new JSONObject(response.getResponseString()).getJSONObject("body");
            // optString returns "" for a missing key. So a first name of "Ann" with no last name
            // gives "Ann " trimmed to "Ann", and neither name gives an empty string.
            String name = (profile.optString("first_name") + " " + profile.optString("last_name")).trim();
            // apply saves in the background without blocking. The key includes the login, so each
            // account keeps its own name.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString("prefs_key_user_name_" + getMailboxContext().getProfile().getLogin(), name).apply();
            return new EmptyResult();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
