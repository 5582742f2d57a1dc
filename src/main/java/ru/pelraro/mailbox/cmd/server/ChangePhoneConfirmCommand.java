/*
 * Sends DeleteAccountConfirmCommand's request, with its Params as they are, to the confirm path.
 * It returns the reply body's "phone", so the caller gets the phone as the server stored it.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the account's phone to the new one with the code ChangePhoneCommand had sent there. The
 * result is the phone now set.
 */
@UrlPath(pathSegments = {"api", "v1", "user", "mobile", "phone", "change", "confirm"})
public class ChangePhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, String> {

    public ChangePhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A missing "body" or "phone" fails the command with PostExecuteException instead of
            // giving a null phone.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getString("phone");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
