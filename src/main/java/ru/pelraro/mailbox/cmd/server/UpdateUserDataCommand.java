package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Asks for the account's profile and keeps its name and phone as the account's user data
 * ("first_name", "last_name", "phone").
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
            JSONObject profile = new JSONObject(response.getResponseString()).getJSONObject("body");
            Account account = new Account(getMailboxContext().getProfile().getLogin(), ACCOUNT_TYPE);
            AccountManager manager = AccountManager.get(mContext);
            for (String key : new String[] {"first_name", "last_name", "phone"}) {
                manager.setUserData(account, key, profile.isNull(key) ? null : profile.getString(key));
            }
            return new EmptyResult();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
