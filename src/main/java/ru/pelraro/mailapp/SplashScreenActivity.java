/*
 * Routes the launch: one AccountManager check for accounts of the app's type picks the next
 * screen, then this activity finishes.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.SlideStackActivity;

/**
 * The launcher: opens the mails list when a "com.my.mail" account is on the device, else the
 * sign-in screen.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = AccountManager.get(this).getAccountsByType("com.my.mail").length > 0;
        startActivity(signedIn ? new Intent(this, SlideStackActivity.class)
                : new Intent(getString(R.string.action_login)).setPackage(getPackageName()));
        // Finishing keeps the splash screen off the back stack.
        finish();
    }
}
