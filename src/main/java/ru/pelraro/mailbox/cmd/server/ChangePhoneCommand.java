/*
 * Reuses DeleteAccountConfirmCommand's request, whose Params here carry the code and the new
 * phone, and sends it to this path. Only the reading of the reply differs: the result is the reply
 * body's "sent_to" string.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * With the code sent to the current phone (TokensSendCommand, target CHANGE_PHONE), has a new
 * code sent to the new phone, which ChangePhoneConfirmCommand then takes. The result is the phone
 * the code went to.
 */
@UrlPath(pathSegments = {"api", "v1", "user", "mobile", "phone", "change"})
public class ChangePhoneCommand extends DeleteAccountConfirmCommand<ChangePhoneCommand.Params, String> {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without a "body" object or its "sent_to" string fails the command with
            // PostExecuteException rather than giving null.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getString("sent_to");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends DeleteAccountConfirmCommand.Params {

        public Params(MailboxContext mailboxContext, String code, String newPhone) {
            // The new phone fills the parent's second value after the code; how it is sent is up
            // to DeleteAccountConfirmCommand.Params.
            super(mailboxContext, code, newPhone);
        }
    }
}
