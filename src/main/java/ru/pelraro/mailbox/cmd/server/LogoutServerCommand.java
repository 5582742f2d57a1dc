/*
 * Ends the server session using the Mpop cookie from the token the Android AccountManager holds
 * for the profile's login, read once at construction. If no token was found, setUpSession throws
 * BadSessionException before the request is set up. The profile itself is the params, not a
 * mailbox context.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Ends the account's session on the server. The session token is taken when the command is made,
 * since the account is logged out on the device (LogoutAccountCommand) before this runs.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "auth", "logout"})
public class LogoutServerCommand extends ServerCommandBase<MailboxProfile, EmptyResult> {

    private final String mToken;

    public LogoutServerCommand(Context context, MailboxProfile profile) {
        super(context, profile);
        // peekAuthToken returns only a cached token, without prompting; it can be null, which
        // setUpSession turns into BadSessionException.
        mToken = AccountManager.get(context).peekAuthToken(new Account(profile.getLogin(), ACCOUNT_TYPE), TOKEN_TYPE);
    }

    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        if (mToken == null) {
            throw new BadSessionException();
        }
        // The token is sent as the Mpop cookie on this connection only.
        connection.setRequestProperty("Cookie", "Mpop=" + mToken);
    }

    @Override
    protected String getNoAuthInfo() {
        // Names the account by the profile's login for the case where no session is available.
        return getParams().getLogin();
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }
}
