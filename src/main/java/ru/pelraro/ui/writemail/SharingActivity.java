package ru.pelraro.ui.writemail;

import android.content.Intent;
import android.database.Cursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailWithAttachmentsFragment;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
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
        if (savedInstanceState == null) {
            addFragment(R.id.new_mail_container, NewMailWithAttachmentsFragment.newInstance(readParameters(getIntent())));
        }
    }

    private NewMailParameters readParameters(Intent intent) {
        final NewMailParameters.NewMailParametersBuilder builder = new NewMailParameters.NewMailParametersBuilder();
        final Uri data = intent.getData();
        if (data != null && MailTo.isMailTo(data.toString())) {
            final MailTo mailTo = MailTo.parse(data.toString());
            return builder.setTo(split(mailTo.getTo())).setCc(split(mailTo.getCc())).setBodyText(mailTo.getBody()).build();
        }
        final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        final ArrayList<MailAttacheEntry> attachments = readAttachments(intent);
        return builder.setTo(intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
                .setCc(intent.getStringArrayExtra(Intent.EXTRA_CC))
                .setBcc(intent.getStringArrayExtra(Intent.EXTRA_BCC))
                .setBodyText(text == null ? null : text.toString())
                .setAttachments(attachments, MailViewFragment.formatAttachSize(this, attachments))
                .build();
    }

    private static String[] split(String addresses) {
        return addresses == null ? null : addresses.split(",");
    }

    private ArrayList<MailAttacheEntry> readAttachments(Intent intent) {
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            final ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        final ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        for (Uri uri : uris) {
            String name = uri.getLastPathSegment();
            long size = 0;
            final Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                        size = cursor.getLong(1);
                    }
                } finally {
                    cursor.close();
                }
            }
            final MailAttacheEntry entry = new MailAttacheEntryRemote(size, name);
            entry.setData(uri.toString());
            attachments.add(entry);
        }
        return attachments;
    }

    /**
     * A locked folder the mail needed stays locked: the screen closes.
     */
    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        finish();
    }
}
