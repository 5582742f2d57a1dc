/*
 * Drives the launcher and sign-in through AppRun against a local server that is started before and
 * stopped after every test. It checks screens through their text dumps and counts the app's
 * accounts in the AccountManager. From the expected strings, a dump has a title line, fields in
 * brackets, errors after "!", buttons in parentheses and list rows after "-".
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.MailApplication;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The start: with no account the launcher asks for sign-in; signing in opens the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private static int accounts() {
        // Counts only accounts of the app's own account type.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.my.mail").length;
    }

    @Test
    public void withNoAccountSignInIsAskedForAndSigningInShowsTheInbox() throws Exception {
        Activity login = AppRun.launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals("== LoginActivity ==\n[Email]\n[Password]\n(Sign in)\n", AppRun.dump(login));

        Activity main = AppRun.signIn(login, AppRun.ALICE, AppRun.ALICE_PASSWORD);

        // After a successful sign-in the login screen finishes.
        assertTrue(login.isFinishing());
        // The regex rewrites the rendered mail dates to DATE so the check does not depend on which
        // of the two renderings appears.
        assertEquals("== SlideStackActivity ==\n"
                + "- Carol Chen | DATE | Project plan | Hello, the plan is attached. Carol\n"
                + "- Bob Baker | DATE | Lunch on Friday? | Hi Alice, Shall we meet for lunch on Friday at noon? Bob\n"
                + "Inbox (1)\n", AppRun.dump(main).replaceAll("Nov 1[45], 2023", "DATE"));
        assertEquals(1, accounts());
        // With an account present, a new launch goes straight to the mail screen.
        assertTrue(AppRun.launch() instanceof SlideStackActivity);
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefusedOnTheScreenAndAddsNoAccount() throws Exception {
        Activity login = AppRun.launch();

        // signIn returns null when sign-in does not reach the inbox; an empty email is refused
        // with an error under the email field.
        assertNull(AppRun.signIn(login, "", "x"));
        assertTrue(AppRun.dump(login).contains("[Email]\n! Enter the email\n"));
        assertNull(AppRun.signIn(login, AppRun.ALICE, "wrong"));
        // After a wrong password the typed email stays, the password is masked and a single error
        // is shown.
        assertEquals("== LoginActivity ==\n[alice@mail.example]\n[*****]\n! Wrong email or password\n(Sign in)\n", AppRun.dump(login));
        // Neither refusal added an account.
        assertEquals(0, accounts());
    }

    /** A second start of the same version is no upgrade: the rate dialog counts both launches and the push token stays. */
    @Test
    public void twoStartsOfTheSameVersionAreTwoLaunchesAndResetNothing() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        String token = app.getPushTransport().getToken();

        // A second onCreate on the same application object acts as a second start of the same
        // version.
        app.onCreate();
        AppRun.launch();

        // Both launches are counted in the rate dialog's preferences.
        assertEquals(2, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
        assertEquals(token, app.getPushTransport().getToken());
    }
}
