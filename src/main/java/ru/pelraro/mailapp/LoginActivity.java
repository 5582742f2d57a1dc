/*
 * Checks the typed login and password, registers or updates the account in AccountManager, then
 * runs the login command and handles its result on the main thread. The sign-in button stays
 * disabled from submission until the runner's callback, so only one attempt runs at a time. On
 * success the account becomes the data manager's current profile before the result is reported and
 * the screen finishes.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.AccountLoginCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.Flurry;

/**
 * The sign-in screen (action R.string.action_login). The account goes into AccountManager with the
 * password, and AccountLoginCommand stores the token the server gives for it; a refused sign-in
 * takes a new account out again. Opened by the account manager it only reports the account back;
 * opened from the launcher it goes on to the mails list.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    private EditText mLogin;
    private EditText mPassword;
    private View mSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mLogin = (EditText) findViewById(R.id.login);
        mPassword = (EditText) findViewById(R.id.password);
        mSignIn = findViewById(R.id.sign_in);
        // Fills in the login when the caller names an account; without that extra the field stays
        // empty.
        mLogin.setText(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is trimmed but the password is passed as typed, so spaces in it count.
                signIn(mLogin.getText().toString().trim(), mPassword.getText().toString());
            }
        });
    }

    private void signIn(final String login, final String password) {
        // Old errors are cleared first so a message always belongs to this attempt; the login is
        // checked before the password, so at most one field shows an error.
        mLogin.setError(null);
        mPassword.setError(null);
        if (TextUtils.isEmpty(login)) {
            mLogin.setError(getString(R.string.login_empty));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.password_empty));
            return;
        }
        final Account account = new Account(login, ServerCommandBase.ACCOUNT_TYPE);
        final AccountManager manager = AccountManager.get(this);
        // False means an account with this name and type already exists; its stored password is
        // then replaced instead.
        final boolean added = manager.addAccountExplicitly(account, password, null);
        if (!added) {
            manager.setPassword(account, password);
        }
        mSignIn.setEnabled(false);
        // The runner stops when the last account logs out; signing in starts it again.
        AsyncCommandRunner.getInstance().setStopped(false);
        AsyncCommandRunner.getInstance().execute(new AccountLoginCommand(this, new AccountLoginCommand.AvatarCacheParams(login)),
                new AsyncCommandRunner.CommandCallback() {
                    @Override
                    public void onCommandComplete(MailCommand command) {
                        mSignIn.setEnabled(true);
                        // The runner posts this to the main thread, so the views can be touched
                        // here.
                        if (ServerCommandBase.statusOK(command.getResult())) {
                            onSignedIn(account, password);
                            return;
                        }
                        // Only an account this attempt created is removed; one that existed before
                        // stays.
                        if (added) {
                            manager.removeAccount(account, null, null);
                        }
                        // An access-denied result means the server refused the credentials; any
                        // other failure is reported as a server or network error.
                        boolean refused = command.getResult() instanceof CommandResult.AccessDeniedResult;
                        if (refused) {
                            Flurry.loginInvalidCredentials();
                        } else {
                            Flurry.loginServerOrNetworkError();
                        }
                        mPassword.setError(getString(refused ? R.string.login_wrong_password : R.string.login_failed));
                    }
                });
    }

    private void onSignedIn(Account account, String password) {
        ((MailApplication) getApplication()).getDataManager().setAccount(new MailboxProfile(account.name, password));
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        // The authenticator response extra is there when the account manager opened this screen;
        // then the result bundle is the answer and no list is opened.
        if (!getIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)) {
            startActivity(new Intent(this, SlideStackActivity.class));
        }
        finish();
    }
}
