/*
 * Runs mailbox actions that arrive as intents, such as marking, moving, flagging as spam or
 * replying to messages, in a service that can be started but not bound. onStartCommand reads the
 * account and message ids, clears that account's notification and wraps the action in a
 * ServiceEvent. runEvent registers the event with the watcher and passes it to the accessor, which
 * makes the event call the matching DataManager method. When DataManager reports completion, the
 * event calls onEventFinished, and the service stops once no events remain.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "MailServiceImpl")
public class MailServiceImpl extends Service implements AccessibilityErrorDelegate {

    private static final Log log = Log.getLog(MailServiceImpl.class);

    private DataManager dataManager;
    private SimpleAccessor accessor;
    /**
     * Set in onCreate and cleared in onDestroy; while it is false, runEvent drops events, so no
     * work is started on a destroyed service.
     */
    private boolean running;
    /**
     * Overwritten by every onStartCommand, so the stopSelf(startId) in onEventFinished always
     * names the newest start request.
     */
    private int startId;
    /**
     * Holds the events still in flight; its size decides when the service stops, and onDestroy
     * detaches them all through it.
     */
    private final DetachableWatcher<MailServiceImpl> watcher = new DetachableWatcher<MailServiceImpl>();

    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = ((MailApplication) getApplication()).getDataManager();
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        running = true;
    }

    /**
     * Registers the event in the watcher before attaching and running it, so any completion, even
     * one reported during access, finds it there and is counted by the size check in
     * onEventFinished. The event is passed twice to access, once as the work and once as its
     * callback.
     */
    private void runEvent(AccessEvent<MailServiceImpl> event) {
        if (running) {
            watcher.add(event);
            event.onAttach(this);
            accessor.access(event, event);
        }
    }

    /**
     * A null intent carries no action, so that start is closed at once; START_NOT_STICKY means the
     * system does not recreate the service after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        if (intent == null) {
            stopSelf(startId);
        } else {
            handleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * The account is read first, so an intent without one throws before anything else runs; its
     * notification is cleared before dispatch. Every action except reply reads the mails extra and
     * calls the matching public method, and an unknown action throws IllegalArgumentException.
     */
    private void handleIntent(Intent intent) {
        String account = getAccountExtra(intent);
        ShowNotificationTask.clearNotification(this, account);
        String action = intent.getAction();
        if ("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
            markRead(account, getMailsExtra(intent));
        } else if ("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
            removeMail(account, getMailsExtra(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
            markFlagged(account, getMailsExtra(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
            markSpam(account, getMailsExtra(intent));
        } else if ("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
            archiveMail(account, getMailsExtra(intent));
        } else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
            handleReplyIntent(intent, account);
        } else {
            throw new IllegalArgumentException("unknown action in intent " + action);
        }
    }

    /**
     * A reply targets exactly one message, so two ids throw; empty or missing reply text leaves
     * the intent with no action run.
     */
    private void handleReplyIntent(Intent intent, String account) {
        String[] mails = getMailsExtra(intent);
        if (mails.length != 1) {
            throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
        }
        String text = getReplyText(intent);
        if (!TextUtils.isEmpty(text)) {
            replyMail(account, mails[0], text);
        }
    }

    private String getAccountExtra(Intent intent) {
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("Empty account in intent " + intent);
        }
        return account;
    }

    /**
     * Null and zero-length arrays are both rejected, so every action method receives at least one
     * id.
     */
    private String[] getMailsExtra(Intent intent) {
        String[] mails = intent.getStringArrayExtra("mails");
        if (mails == null || mails.length == 0) {
            throw new IllegalArgumentException("Empty mails array in intent " + intent);
        }
        return mails;
    }

    /**
     * Reads the text entered through RemoteInput under the key extra_voice_reply; an intent with
     * no RemoteInput results gives an empty string, which handleReplyIntent treats as no reply.
     */
    private static String getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence reply = remoteInput.getCharSequence("extra_voice_reply");
            return reply.toString();
        }
        return "";
    }

    /**
     * Called when an event's command completes. The service stops only when the watcher is empty,
     * so with events A and B running, A's completion leaves size 1 and only B's triggers stopSelf.
     */
    void onEventFinished(AccessEvent<MailServiceImpl> event) {
        watcher.remove(event);
        if (watcher.size() == 0) {
            stopSelf(startId);
        }
    }

    DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Moves the messages to folder 500002 of the account; archiveMail uses the same event with
     * folder 500009.
     */
    public void removeMail(String account, String... id) {
        Flurry.pushDelete();
        runEvent(new MoveMailEvent(account, 500002L, id));
    }

    /**
     * The Flurry mark-all-read event is sent only for batches: two ids send it, one id does not.
     * The operation is UNREAD_UNSET either way.
     */
    public void markRead(final String account, String... mailId) {
        if (mailId.length > 1) {
            Flurry.pushMarkAllRead();
        }
        runEvent(new MarkMailEvent(account, MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, mailId));
    }

    public void markFlagged(final String account, String... mailId) {
        runEvent(new MarkMailEvent(account, MarkMessageCommand.MARK_OPERATION.FLAG_SET, mailId));
    }

    public void markSpam(final String account, String... mailId) {
        runEvent(new MarkSpamEvent(account, mailId));
    }

    public void archiveMail(final String account, String... id) {
        runEvent(new MoveMailEvent(account, 500009L, id));
    }

    public void replyMail(String account, String id, String text) {
        //perform reply mail operation;
        Flurry.pushReplyWear();
        runEvent(new ReplyMailEvent(account, id, text));

    }

    /**
     * Returning null makes this a start-only service that clients cannot bind to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows a login-required error notification for the account with folder id 0L, whereas the
     * folder variant below passes the denied folder's id.
     */
    @Override
    public void onAuthAccessDenied(String account, AccessCallBack holder) {
        String title = getString(R.string.notification_error_title);
        String messages = getString(R.string.notification_error_need_login);
        Flurry.pushLoginRequired();
        ShowNotificationTask.showErrorNotification(this, title, messages, account, 0L);
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack holder) {
        String title = getString(R.string.notification_error_title);
        String messages = getString(R.string.notification_error_need_open_folder);
        Flurry.pushFolderPassRequired();
        ShowNotificationTask.showErrorNotification(this, title, messages, folder.getAccountName(), folder.getId());
    }

    /**
     * running is cleared before the watcher detaches pending events, so a late runEvent call is
     * ignored instead of registering an event with a service that is being destroyed.
     */
    @Override
    public void onDestroy() {
        running = false;
        watcher.detach();
        super.onDestroy();
    }

    static class MarkMailEvent extends ServiceEvent {
        private final String account;
        private final String[] mailIds;
        private final MarkMessageCommand.MARK_OPERATION operation;

        MarkMailEvent(String account, MarkMessageCommand.MARK_OPERATION operation, String... mailIds) {
            this.account = account;
            this.mailIds = mailIds;
            this.operation = operation;
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            getService().getDataManager().markMail(accessHolder, this, account, operation, mailIds);
        }
    }

    static class MoveMailEvent extends ServiceEvent {
        private final String account;
        private final String[] mailIds;
        private final long folderId;

        MoveMailEvent(String account, long folderId, String... id) {
            this.account = account;
            this.folderId = folderId;
            this.mailIds = id;
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            getService().getDataManager().moveMail(accessHolder, account, folderId, this, mailIds);
        }

    }

    static class MarkSpamEvent extends ServiceEvent {
        private final String account;
        private final String[] mailIds;

        MarkSpamEvent(String account, String... mailIds) {
            this.account = account;
            this.mailIds = mailIds;
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            getService().getDataManager().markAsSpam(accessHolder, this, account, mailIds);
        }
    }

    static class ReplyMailEvent extends ServiceEvent {

        private final String account;
        private final String messageId;
        private final String replyText;

        ReplyMailEvent(String account, String messageId, String replyText) {
            this.account = account;
            this.messageId = messageId;
            this.replyText = replyText;
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            getService().getDataManager().replyMailMessage(accessHolder, account, messageId, replyText, this);
        }

    }

    /**
     * Base for all four events: each subclass stores its arguments and passes itself to
     * DataManager as the callback, and this class forwards that callback's results to the attached
     * service. Each forward first checks getService() for null, so a callback that arrives after
     * detachment is dropped.
     */
    abstract static class ServiceEvent extends ServiceAccessEvent<MailServiceImpl> {

        @Override
        public void onAuthAccessDenied(String account, AccessCallBack holder) {
            if (getService() != null) {
                getService().onAuthAccessDenied(account, holder);
            }
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack holder) {
            if (getService() != null) {
                getService().onFolderAccessDenied(folder, holder);
            }
        }

        /**
         * Only completion removes the event from the watcher and may stop the service; the
         * access-denied callbacks above just show notifications.
         */
        @Override
        public void onCommandComplete(MailCommand ob) {
            if (getService() != null) {
                getService().onEventFinished(this);
            }
        }
    }

}
