/*
 * Builds the confirm request of a code step: the URL carries the code as reg_token and the phone
 * as phone, while reading the reply is left to each subclass. The code is always read through
 * getRegTokenStr, so a subclass can change what goes out as reg_token without touching the URL
 * building.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes the account with the code TokensSendCommand sent (the reg token); the account and its
 * sessions are gone then. The commands that take a code for other steps extend it with their own
 * path and reading of the reply. A wrong code is refused (ServerErrorResponse).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "user", "delete", "confirm"})
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, T> extends MailboxServerCommand<P, T> {

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    // Overridable hook; onPrepareUrl takes the token only from here, never straight from mCode.
    protected String getRegTokenStr() {
        Params params = getParams();
        return params.mCode;
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        Params params = getParams();
        // The phone is read straight from the params, so overriding getRegTokenStr changes only
        // the token and never the phone.
        return builder.appendQueryParameter("reg_token", getRegTokenStr()).appendQueryParameter("phone", params.mPhone).build();
    }

    public static class Params extends MailboxContextHolder {
        private final String mCode;
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String code, String phone) {
            super(mailboxContext);
            mCode = code;
            mPhone = phone;
        }
    }
}
