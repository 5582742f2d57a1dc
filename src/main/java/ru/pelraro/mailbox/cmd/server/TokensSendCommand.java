/*
 * Asks the server to send a confirmation code. Params gathers the phone, the lower-cased Target
 * name and the name field as request parameters, and onPostExecuteRequest reads back where the
 * code was sent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Has the server send a code to the account's phone for one of the steps of {@link Target}. The
 * result is the phone the code went to.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "tokens", "send"})
public class TokensSendCommand extends MailboxServerCommand<TokensSendCommand.Params, String> {

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Reads body.sent_to. A missing key or a reply that is not JSON throws JSONException,
            // which is rethrown as PostExecuteException.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getString("sent_to");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * What the code is for: deleting the account, checking the current phone, changing it.
     */
    public enum Target {
        DELETE_ACCOUNT, CHECK_PHONE, CHANGE_PHONE
    }

    public static class Params extends MailboxContextHolder {
        @Param(method = HttpMethod.POST)
        private final String phone;
        @Param(method = HttpMethod.POST)
        private final String target;
        /**
         * The user's name the message greets; for CHANGE_PHONE the new phone.
         */
        @Param(method = HttpMethod.POST)
        private final String name;

        /**
         * target must not be null, because name() is called on it.
         */
        public Params(MailboxContext mailboxContext, String phone, Target target, String name) {
            super(mailboxContext);
            this.phone = phone;
            // Locale.US keeps the lower-casing independent of the device's locale, so CHANGE_PHONE
            // always becomes "change_phone".
            this.target = target.name().toLowerCase(Locale.US);
            this.name = name;
        }
    }
}
