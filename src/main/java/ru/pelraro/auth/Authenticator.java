package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import java.util.regex.Pattern;

/**
 * The authenticator of "com.my.mail" accounts. Adding an account or updating its credentials opens
 * the sign-in screen (the activity answering R.string.action_login); the account's login and the
 * options, such as "mailru_accountType", go with the intent.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * The kind of an account, kept in the system account's user data "type".
     */
    public enum Type {
        MAIL;

        public static Type getDefault() {
            return MAIL;
        }
    }

    public static class Patterns {
        public static final Pattern EMAIL_ADDRESS = android.util.Patterns.EMAIL_ADDRESS;
    }

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signIn(response, null, options);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return signIn(response, account.name, options);
    }

    private Bundle signIn(AccountAuthenticatorResponse response, String login, Bundle options) {
        Intent intent = new Intent(mContext.getString(R.string.action_login));
        intent.setPackage(mContext.getPackageName());
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Answers with the stored token, or with the sign-in screen when there is none.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null) {
            return signIn(response, account.name, options);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }
}
