/*
 * Picks the writing fragment from the launch action and shows it, then lets that fragment handle
 * the back key first. Actions are matched against string resources. The parameters extra may be
 * null; the plain new mail and feedback cases never read it.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.BaseNewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ForwardFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailWithAttachmentsFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The writing screen of the intent's action: a new mail, a reply (to all with "reply_all"), a
 * forward, or a draft, the last three from the NewMailParameters under "extra_new_mail_params"; the
 * feedback action (the rate dialog's "No") is a new mail to the app's feedback address.
 */
public class WriteMailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation; after recreation the restored fragment is already in the
        // container.
        if (savedInstanceState == null) {
            addFragment(R.id.new_mail_container, createFragment(getIntent().getAction()));
        }
    }

    private Fragment createFragment(String action) {
        NewMailParameters params = (NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params");
        // A null or unknown action matches none of these and falls through to a blank
        // NewMailFragment.
        if (getString(R.string.action_reply).equals(action)) {
            return ReplyFragment.newInstance(params);
        } else if (getString(R.string.action_forward).equals(action)) {
            return ForwardFragment.newInstance(params);
        } else if (getString(R.string.action_draft).equals(action)) {
            // A draft opens in the base fragment itself, with its arguments built from the passed
            // parameters.
            BaseNewMailFragment draft = new BaseNewMailFragment();
            draft.setArguments(BaseNewMailFragment.createArguments(params));
            return draft;
        } else if (getString(R.string.action_feedback).equals(action)) {
            // Feedback ignores the parameters and prefills only the recipient, taken from a string
            // resource.
            return NewMailWithAttachmentsFragment.newInstance(new NewMailParameters.NewMailParametersBuilder()
                    .setTo(new String[] {getString(R.string.feedback_address)}).build());
        }
        return new NewMailFragment();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.new_mail_container);
        // Back gets the default handling, which closes the screen, unless the fragment is a
        // BackPressHandler that reports it used the press.
        if (!(fragment instanceof BackPressHandler) || !((BackPressHandler) fragment).handlesBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * A locked folder the mail needed stays locked: the screen closes.
     */
    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        finish();
    }
}
