/*
 * Builds a POST to the login path with the account name and, when one is stored, its password,
 * then reads the token from the response body. The Account object is rebuilt from the login for
 * each AccountManager call. Account compares by name and type, so every call reaches the same
 * stored account. The token is stored before the unauthorized mark is cleared.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.List;

import ru.pelraro.auth.util.ParamNameValuePair;
import ru.pelraro.mailbox.cmd.server.Authorization;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerCommandAdapter;
import ru.pelraro.mailbox.cmd.server.UrlPath;

/**
 * Signs the account in with the password AccountManager keeps for it and stores the session token
 * the server gives as the account's auth token (type TOKEN_TYPE), where every server command reads
 * it; the account is no longer marked unauthorized. A wrong or missing password gives an
 * AccessDeniedResult and leaves the stored token as it was.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "auth", "login"})
public class AccountLoginCommand extends ServerCommandAdapter<AccountLoginCommand.AvatarCacheParams, String> {

    public AccountLoginCommand(Context context, AvatarCacheParams params) {
        super(context, params);
    }

    private Account getAccount() {
        return new Account(getParams().login, ACCOUNT_TYPE);
    }

    // Left empty because this request has no session to attach: it is the request that obtains
    // one.
    @Override
    protected void setUpSession(URLConnection connection) {
    }

    @Override
    protected List<NameValuePair> getPostParams() {
        List<NameValuePair> params = super.getPostParams();
        // The password is read on each call, and with none stored the request goes out without a
        // password field.
        String password = AccountManager.get(mContext).getPassword(getAccount());
        if (password != null) {
            params.add(new ParamNameValuePair("password", password));
        }
        return params;
    }

    @Override
    protected String getNoAuthInfo() {
        return getParams().login;
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Expects a JSON object whose body object holds a string token. If either is missing,
            // JSONException is thrown before AccountManager is touched, so the old token stays.
            String token = new JSONObject(response.getResponseString()).getJSONObject("body").getString("token");
            AccountManager manager = AccountManager.get(mContext);
            manager.setAuthToken(getAccount(), TOKEN_TYPE, token);
            // Setting the key_unauthorized value to null removes it, which clears the mark.
            manager.setUserData(getAccount(), "key_unauthorized", null);
            return token;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The account to sign in again, as after a change of its name or avatar.
     */
    public static class AvatarCacheParams {
        @Param(method = HttpMethod.POST)
        private final String login;

        public AvatarCacheParams(String login) {
            this.login = login;
        }

        /**
         * Equality by login makes two logins of the same account equal commands, since MailCommand
         * compares parameters.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof AvatarCacheParams && login.equals(((AvatarCacheParams) o).login);
        }

        @Override
        public int hashCode() {
            return login.hashCode();
        }
    }
}
