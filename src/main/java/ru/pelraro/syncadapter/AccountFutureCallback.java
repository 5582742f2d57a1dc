/*
 * Subclasses get exactly one of three callbacks, called from inside this constructor.
 */
package ru.pelraro.syncadapter;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the finished account manager request it is made with and tells at once how it ended:
 * the account it signed in, cancelled by the user, or failed.
 */
public abstract class AccountFutureCallback {

    public AccountFutureCallback(AccountManagerFuture<Bundle> future) {
        try {
            // getResult() blocks until the request ends. The callback runs before the subclass
            // constructor body and its field initializers, so those fields are not yet set inside
            // it.
            onAccountSuccess(future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        } catch (OperationCanceledException e) {
            onAccountCancelled();
        } catch (AuthenticatorException | IOException e) {
            onAccountError();
        }
    }

    public abstract void onAccountSuccess(String accountName);

    public abstract void onAccountCancelled();

    public abstract void onAccountError();
}
