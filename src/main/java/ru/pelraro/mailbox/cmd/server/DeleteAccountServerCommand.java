/*
 * Sends the account delete request with no params beyond the mailbox context and returns the phone
 * string taken from the reply's body object, which the following code step needs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks to delete the account. The result is the account's phone, where TokensSendCommand (target
 * DELETE_ACCOUNT) may send the code that DeleteAccountConfirmCommand then takes.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "user", "delete"})
public class DeleteAccountServerCommand extends MailboxServerCommand<MailboxContextHolder, String> {

    public DeleteAccountServerCommand(Context context, MailboxContextHolder contextHolder) {
        super(context, contextHolder);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply lacking body or phone fails with PostExecuteException instead of returning a
            // null phone, so callers do not go on to the code step without one.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getString("phone");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
