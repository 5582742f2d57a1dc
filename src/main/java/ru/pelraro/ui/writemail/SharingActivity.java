/*
 * Turns the launching intent into NewMailParameters and opens a new-mail fragment with them. A
 * mailto address in the intent data wins: its to, cc, subject and body are used, and all extras
 * are ignored. Otherwise the standard send extras fill the mail, and any EXTRA_STREAM files become
 * its attachments.
 */
package ru.pelraro.ui.writemail;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailWithAttachmentsFragment;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.PathExtractor;
import ru.pelraro.ui.BaseMailActivity;

/**
 * A new mail from what is handed to the app: a mailto address (ACTION_SENDTO or ACTION_VIEW), or
 * addresses, text and files shared with ACTION_SEND / ACTION_SEND_MULTIPLE.
 */
public class SharingActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            addFragment(R.id.new_mail_container, NewMailWithAttachmentsFragment.newInstance(readParameters(getIntent())));
        }
    }

    private NewMailParameters readParameters(Intent intent) {
        final NewMailParameters.NewMailParametersBuilder builder = new NewMailParameters.NewMailParametersBuilder();
        final Uri data = intent.getData();
        if (data != null && MailTo.isMailTo(data.toString())) {
            final MailTo mailTo = MailTo.parse(data.toString());
            return builder.setTo(split(mailTo.getTo())).setCc(split(mailTo.getCc())).setSubject(mailTo.getSubject())
                    .setBodyText(mailTo.getBody()).build();
        }
        // Read as a CharSequence because shared text may be styled; toString keeps only the
        // characters.
        final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        final ArrayList<MailAttacheEntry> attachments = readAttachments(intent);
        return builder.setTo(intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
                .setCc(intent.getStringArrayExtra(Intent.EXTRA_CC))
                .setBcc(intent.getStringArrayExtra(Intent.EXTRA_BCC))
                .setSubject(intent.getStringExtra(Intent.EXTRA_SUBJECT))
                .setBodyText(text == null ? null : text.toString())
                .setAttachments(attachments, MailViewFragment.formatAttachSize(this, attachments))
                .build();
    }

    private static String[] split(String addresses) {
        return addresses == null ? null : addresses.split(",");
    }

    /**
     * ACTION_SEND_MULTIPLE carries a list of URIs, which may be absent. Every other action is read
     * as a single EXTRA_STREAM, which is null when nothing was attached. PathExtractor turns the
     * URIs into attachments.
     */
    private ArrayList<MailAttacheEntry> readAttachments(Intent intent) {
        final PathExtractor files = PathExtractor.from(this);
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            final ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Uri uri : streams) {
                    files.add(uri);
                }
            }
        } else {
            files.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return files.getAttachments();
    }

    /**
     * A locked folder the mail needed stays locked: the screen closes.
     */
    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        finish();
    }
}
