package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.my.mail.R;

import ru.pelraro.AppRun;

/**
 * The writing screen's jobs, opened by the new-mail action as the main screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteMailScreenTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * A language change (the system's LOCALE_CHANGED) rewrites the default signature in the new language; one the
     * user edited stays.
     */
    @Test
    public void aNewMailIsSignedInTheNewLanguageUnlessTheSignatureWasEdited() throws Exception {
        AppRun.startServer();
        AppRun.signIn(AppRun.ALICE, AppRun.ALICE_PASSWORD);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        prefs.edit().putString("subscript", "Gesendet von Mail").commit();

        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppRun.idle();
        assertEquals("\n\n--\nSent from Mail", newMailBody());

        prefs.edit().putString("subscript", "Ann").putBoolean("subscript_changed", true).commit();
        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppRun.idle();
        assertEquals("\n\n--\nAnn", newMailBody());
    }

    private String newMailBody() throws Exception {
        return ((EditText) AppRun.open(new Intent(mApp.getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT))
                .findViewById(R.id.mailbox_create_new_body)).getText().toString();
    }
}
