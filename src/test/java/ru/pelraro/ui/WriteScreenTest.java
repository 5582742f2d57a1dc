/*
 * Robolectric tests that drive the writing screen from a signed-in main screen, then check the
 * result in the screen's fields or through the mail server's JSON API. setUp starts the server and
 * keeps its port, then signs Alice in; tearDown stops the server after each test. The text,
 * newMail and newMailBody helpers are shared by the tests. After each click or broadcast,
 * AppRun.idle() runs before any assertion, so queued work and fragment transactions have finished.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.util.email.ContactItem;

/**
 * The writing screen's jobs, run from the launcher against the mail API stand-in: drafts, a
 * forward, what is shared into the app, and the signature after a language change.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteScreenTest {

    /**
     * The body a new mail starts with: a blank line, the "--" separator, then the default
     * signature. Bodies are compared against it exactly, so every newline counts.
     */
    private static final String SIGNATURE = "\n\n--\nSent from Mail";

    /**
     * Port returned by startServer; the forward test uses it to query the API as Bob.
     */
    private int mPort;
    /**
     * Main screen after Alice's sign-in; menu clicks and broadcasts start from here.
     */
    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        mPort = AppRun.startServer();
        mMain = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * Reads a view's current text as a String; a ClassCastException follows if the id names a view
     * that is not an EditText.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSavedDraftReopensWithItsTextAndOneSignature() throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.toolbar_action_new);
        Activity write = AppRun.next();
        // A fresh mail's body holds nothing but the signature.
        assertEquals(SIGNATURE, text(write, R.id.mailbox_create_new_body));
        ((EditText) write.findViewById(R.id.subject)).setText("Plans");
        ((EditText) write.findViewById(R.id.mailbox_create_new_body)).setText("Ideas for Monday" + SIGNATURE);
        // Pressing home with unsaved text asks whether to save a draft; that dialog is looked up
        // by its "save_draft" tag only after idle has let the fragment be added.
        shadowOf(write).clickMenuItem(android.R.id.home);
        AppRun.idle();
        DialogFragment save = (DialogFragment) ((FragmentActivity) write).getSupportFragmentManager().findFragmentByTag("save_draft");
        ((AlertDialog) save.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save finish before the test switches folders.
        AppRun.idle();

        MainScreenTest.chooseFolder(mMain, "Drafts");
        Activity draft = ReadScreenTest.openMail(mMain, "Plans");

        // The reopened body is the typed text with exactly one signature, so reopening a draft
        // must not append another.
        assertEquals("Ideas for Monday" + SIGNATURE, text(draft, R.id.mailbox_create_new_body));
    }

    @Test
    public void aForwardedMailReachesTheRecipientWithTheOriginalsFile() throws Exception {
        Activity read = ReadScreenTest.openMail(mMain, "Project plan");
        // Forward is reached through the floating menu, where the button is found by a tag taken
        // from a string resource.
        read.findViewById(R.id.floating_menu_fragment_container).findViewWithTag(read.getString(R.string.tag_forward)).performClick();
        AppRun.idle();
        Activity write = AppRun.next();
        // The original's attachment is already listed before anything is sent.
        assertTrue(AppRun.dump(write).contains("plan.txt"));
        ((CompoundLetterView) write.findViewById(R.id.to)).getInputView().setText("bob@mail.example");
        // the device's network has its name, as on a device
        ReflectionHelpers.setField(((ConnectivityManager) write.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(),
                "mTypeName", "MOBILE");
        shadowOf(write).clickMenuItem(R.id.toolbar_action_send);
        AppRun.idle();

        // Checks the delivery from Bob's side: it logs in to the API with his credentials, lists
        // folder "0" and takes the first entry.
        String token = MainScreenTest.token(mPort, "bob@mail.example", "bob-secret");
        JSONObject mail = new JSONObject(MainScreenTest.post(mPort, "api/v1/messages/list", token, "folder", "0"))
                .getJSONObject("body").getJSONArray("messages").getJSONObject(0);
        assertEquals("Fwd: Project plan", mail.getString("subject"));
        JSONObject forwarded = new JSONObject(MainScreenTest.post(mPort, "api/v1/messages/get", token, "id", mail.getString("id")))
                .getJSONObject("body");
        // The quoted header of the forwarded text carries the original's To line with Alice's
        // name.
        assertTrue(forwarded.getString("body_plain").contains("\nTo: Alice Archer"));
        JSONObject file = forwarded.getJSONArray("attachments").getJSONObject(0);
        assertEquals("plan.txt", file.getString("name"));
        // The attachment keeps the original's name and its size of 42.
        assertEquals(42, file.getInt("size"));
    }

    @Test
    public void aMailtoWithASubjectOpensTheWritingScreenWithIt() throws Exception {
        // The subject comes from the mailto query, with %20 decoded to a space.
        Activity write = AppRun.open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@mail.example?subject=Hi%20Bob")));

        assertEquals("Hi Bob", text(write, R.id.subject));
    }

    @Test
    public void aSharedTextWithASubjectOpensTheWritingScreenWithIt() throws Exception {
        // EXTRA_SUBJECT of a plain-text share fills the subject field.
        Activity write = AppRun.open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Trip photos").putExtra(Intent.EXTRA_TEXT, "See you there"));

        assertEquals("Trip photos", text(write, R.id.subject));
    }

    @Test
    public void switchingTheAccountOfANewMailMovesTheBlindCopyToSelfToTheChosenLogin() throws Exception {
        // Signs in a second account through the app's own login action, so the account selector
        // has two entries.
        AppRun.signIn(AppRun.open(new Intent(mMain.getString(R.string.action_login)).setPackage(mMain.getPackageName())),
                "bob@mail.example", "bob-secret");
        // Turns on the blind copy to self before the writing screen opens.
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean("prefs_key_bcc_to_self", true).commit();
        // as on a device, the spinner tells of a selection when it is laid out, not within setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity write;
        try {
            write = newMail();
            ActionBar bar = ((ActionBarActivity) write).getSupportActionBar();
            // 1 minus the index toggles between the two entries: from 0 it selects 1, and from 1
            // it selects 0.
            bar.setSelectedNavigationItem(1 - bar.getSelectedNavigationIndex());
            AppRun.idle();
        } finally {
            // Cleared in finally so the property does not carry over into other tests, even when a
            // step throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }

        List<ContactItem> blindCopy = ((CompoundLetterView) write.findViewById(R.id.blind_copy)).getContacts();
        // The blind copy holds one contact, Alice's address, rather than both logins.
        assertEquals(1, blindCopy.size());
        assertEquals(AppRun.ALICE, blindCopy.get(0).getEmail());
        // the one line that stands for the copies while they are folded shows the same address
        assertEquals(AppRun.ALICE, ((CompoundLetterView) write.findViewById(R.id.copy_blind_copy)).getContacts().get(0).getEmail());
    }

    /**
     * A language change (the system's LOCALE_CHANGED) rewrites the default signature in the new language; one the
     * user edited stays.
     */
    @Test
    public void aNewMailIsSignedInTheNewLanguageUnlessTheSignatureWasEdited() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMain);
        // Stores a different signature while subscript_changed is unset; after the locale change,
        // the body is back to the default SIGNATURE.
        prefs.edit().putString("subscript", "Gesendet von Mail").commit();

        mMain.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppRun.idle();
        assertEquals(SIGNATURE, newMailBody());

        // With subscript_changed set to true, "Ann" survives the next locale change and is signed
        // as "\n\n--\nAnn".
        prefs.edit().putString("subscript", "Ann").putBoolean("subscript_changed", true).commit();
        mMain.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppRun.idle();
        assertEquals("\n\n--\nAnn", newMailBody());
    }

    private Activity newMail() throws Exception {
        // Opens the writing screen directly with the app's new-mail action, bypassing the main
        // screen's menu.
        return AppRun.open(new Intent(mMain.getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private String newMailBody() throws Exception {
        return text(newMail(), R.id.mailbox_create_new_body);
    }
}
