/*
 * The constructor reads the stored token from the default SharedPreferences and makes it the
 * command's params. onAppendParams sends it as the "push_token" query parameter. The reply body's
 * "same" boolean becomes the Result the checker reads.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.push.PushMessagesTransport;

/**
 * Asks the server whether an account there holds this install's push token (the one
 * PushMessagesTransport keeps); PushTokenChecker registers anew when none does.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "push", "token", "check"})
public class CheckPushTokenCommand extends ServerCommandBase<String, CheckPushTokenCommand.Result> {

    public CheckPushTokenCommand(Context context) {
        // Read once, when the command is built, so a token stored later is not seen. With no token
        // stored, the params are null.
        super(context, PreferenceManager.getDefaultSharedPreferences(context).getString(PushMessagesTransport.PREF_TOKEN, null));
    }

    @Override
    protected void onAppendParams(Uri.Builder builder) {
        builder.appendQueryParameter("push_token", getParams());
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without "body", or without a boolean "same", fails the command with
            // PostExecuteException rather than giving false.
            return new Result(new JSONObject(response.getResponseString()).getJSONObject("body").getBoolean("same"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final boolean mSameToken;

        Result(boolean sameToken) {
            mSameToken = sameToken;
        }

        public boolean isSameToken() {
            return mSameToken;
        }
    }
}
