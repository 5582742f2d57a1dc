package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;

/**
 * The writing screen's jobs, run from the launcher against the mail API stand-in: drafts, and
 * what is shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteScreenTest {

    private static final String SIGNATURE = "\n\n--\nSent from Mail for Android";

    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        mMain = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSavedDraftReopensWithItsTextAndOneSignature() throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.toolbar_action_new);
        Activity write = AppRun.next();
        assertEquals(SIGNATURE, text(write, R.id.mailbox_create_new_body));
        ((CompoundLetterView) write.findViewById(R.id.to)).getInputView().setText("bob@mail.example");
        ((EditText) write.findViewById(R.id.subject)).setText("Plans");
        ((EditText) write.findViewById(R.id.mailbox_create_new_body)).setText("Ideas for Monday" + SIGNATURE);
        shadowOf(write).clickMenuItem(android.R.id.home);
        AppRun.idle();
        DialogFragment save = (DialogFragment) ((FragmentActivity) write).getSupportFragmentManager().findFragmentByTag("save_draft");
        ((AlertDialog) save.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        MainScreenTest.chooseFolder(mMain, "Drafts");
        Activity draft = ReadScreenTest.openMail(mMain, "Plans");

        assertEquals("Ideas for Monday" + SIGNATURE, text(draft, R.id.mailbox_create_new_body));
    }

    @Test
    public void aMailtoWithASubjectOpensTheWritingScreenWithIt() throws Exception {
        Activity write = AppRun.open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@mail.example?subject=Hi%20Bob")));

        assertEquals("Hi Bob", text(write, R.id.subject));
    }
}
