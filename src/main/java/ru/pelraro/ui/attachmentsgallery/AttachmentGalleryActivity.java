/*
 * Loads one mail by its id through the access layer, then pages through all its attachments;
 * opening a page downloads that attachment into the app's downloads folder and starts a viewer for
 * it. The load and each download run as access events, and their results come back through
 * onContentLoaded and onDownloaded. Login and folder refusals are passed on to this activity.
 * content is set only by the load, and the pages exist only after a load that succeeded, so every
 * download reads a filled content.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Toast;

import com.my.mail.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The attachments of a mail (extra "mail_id"), one a page, from "start_position" in the order of
 * the mail's row: files, then links, then cloud files. Opening one downloads it and hands it to
 * an app that shows it. When the mail is gone the result is RESULT_CANCELED with "mail_deleted".
 */
public class AttachmentGalleryActivity extends BaseMailActivity implements AttachPagerAdapter.OpenListener {

    private ViewPager pager;
    /**
     * Null until onContentLoaded. The pager gets its adapter only once this is filled, so every
     * open click finds it set.
     */
    private MailMessageContent content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.view_pager);
        // The event is given as both arguments: it runs the request, and it takes the access
        // refusals that it forwards to this activity.
        final ContentEvent event = new ContentEvent(this, getIntent().getStringExtra("mail_id"));
        getAccessor().access(event, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the adapter releases the pages and this activity, which the adapter holds as
        // its listener.
        pager.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The mail's folder stays locked: there is nothing to show.
     */
    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        finish();
    }

    void onContentLoaded(MailCommand command) {
        content = ((GetMailMessageCommand) command).getContent();
        if (content == null) {
            // With no content, an error result is read as the mail being gone and is reported to
            // the caller; any other result only shows a toast. Either way the screen closes.
            if (command.getResult() instanceof CommandResult.ErrorResult) {
                setResult(RESULT_CANCELED, new Intent().putExtra("mail_deleted", true));
            } else {
                Toast.makeText(this, R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        // Merged in the row's order, so start_position counts across the whole list: with two
        // files and one link, position 2 opens the link.
        final List<AttachInformation> attachments = new ArrayList<AttachInformation>();
        attachments.addAll(content.getAttachList());
        attachments.addAll(content.getAttachLinksList());
        attachments.addAll(content.getAttachmentsCloud());
        pager.setAdapter(new AttachPagerAdapter(this, attachments, this));
        // Jumps straight to the start page, without a scroll animation.
        pager.setCurrentItem(getIntent().getIntExtra("start_position", 0), false);
    }

    @Override
    public void onOpenClicked(AttachInformation attach) {
        // The name goes through safeFileName before it becomes a file in this app's external
        // downloads folder; a later download with the same name writes to the same path.
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AttachmentHelper.safeFileName(attach.getFullName()));
        final DownloadEvent event = new DownloadEvent(this, attach, content, file);
        getAccessor().access(event, event);
    }

    void onDownloaded(MailCommand command, AttachInformation attach, File file) {
        // Only a FilterResponse result counts as a finished download; anything else gets a toast,
        // and no viewer starts.
        if (!(command.getResult() instanceof CommandResult.FilterResponse)) {
            Toast.makeText(this, R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
            return;
        }
        final String type = attach.getContentType() != null ? attach.getContentType() : "*/*";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.attachment_no_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Where the thumbnail of an attachment was on screen (start) and its visible part (end).
     */
    public static class PreviewInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public int startX;
        public int startY;
        public int startWidth;
        public int startHeight;
        public int endX;
        public int endY;
        public int endWidth;
        public int endHeight;
    }

    /**
     * Shared base of the gallery's events. It forwards login and folder access refusals to the
     * activity, and skips them when getTarget returns null, as after the activity is gone.
     */
    private abstract static class GalleryEvent extends BaseAccessEvent<AttachmentGalleryActivity> implements AsyncCommandRunner.CommandCallback {
        private static final long serialVersionUID = 1L;

        GalleryEvent(AttachmentGalleryActivity activity) {
            super(activity);
        }

        @Override
        public void onAuthAccessDenied(String account, AccessCallBack callBack) {
            if (getTarget() != null) {
                getTarget().onAuthAccessDenied(account, callBack);
            }
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
            if (getTarget() != null) {
                getTarget().onFolderAccessDenied(folder, callBack);
            }
        }
    }

    private static class ContentEvent extends GalleryEvent {
        private static final long serialVersionUID = 1L;
        private final String mailId;

        ContentEvent(AttachmentGalleryActivity activity, String mailId) {
            super(activity);
            this.mailId = mailId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Requests the mail by its id as a manual action, with this event as the command
            // callback.
            getDataManager().getMailMessage(holder, mailId, false, this, RequestInitiator.MANUAL);
        }

        @Override
        public void onCommandComplete(MailCommand command) {
            if (getTarget() != null) {
                getTarget().onContentLoaded(command);
            }
            // onEventComplete runs even when the target is gone, so the event always finishes once
            // its command does.
            onEventComplete();
        }
    }

    private static class DownloadEvent extends GalleryEvent {
        private static final long serialVersionUID = 1L;
        private final AttachInformation attach;
        private final MailMessageContent content;
        private final File file;

        DownloadEvent(AttachmentGalleryActivity activity, AttachInformation attach, MailMessageContent content, File file) {
            super(activity);
            this.attach = attach;
            this.content = content;
            this.file = file;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The folder is passed as text; the mail id comes from the loaded content, and the
            // destination path from the chosen file.
            getDataManager().loadAttach(holder, attach, String.valueOf(content.getFolder()), content.getId(), file.getPath(), null, this);
        }

        @Override
        public void onCommandComplete(MailCommand command) {
            if (getTarget() != null) {
                getTarget().onDownloaded(command, attach, file);
            }
            onEventComplete();
        }
    }
}
