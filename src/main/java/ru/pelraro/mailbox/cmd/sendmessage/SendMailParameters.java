/*
 * An immutable set of values for one send, filled from a Builder. build(context, account) creates
 * it and at once hands it to the builder's SendMessageCommand, which queues the server request.
 * Fields marked @Param are the POST form fields. mMessageId, mAttachments and mCommand are not
 * form fields; SendMessageCommand in this package reads them. build() without an account makes a
 * holder used only as an origin.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The form the mail server's send handler takes (server.SendMessageCommand): addresses, subject,
 * body, "1" for an HTML body and for a draft, and the message the mail replaces (a draft), answers
 * or passes on. Addresses are "Name &lt;email&gt;" joined with ", ". The files go as parts of a
 * multipart form; a forwarded mail's own files go by their ids there ("forward_attach"), for the
 * server to copy.
 */
public class SendMailParameters extends MailboxContextHolder {

    /**
     * The field names double as the form names; html and draft hold "1" when set and null
     * otherwise.
     */
    @Param(method = HttpMethod.POST)
    private final String to, cc, bcc, subject, body, from, html, draft;
    /**
     * SendMessageCommand and its two subclasses each set just one of these three, from the origin
     * message id.
     */
    @Param(method = HttpMethod.POST, name = "draft_id")
    private final String mDraftId;
    @Param(method = HttpMethod.POST, name = "reply_id")
    private final String mReplyId;
    @Param(method = HttpMethod.POST, name = "forward_id")
    private final String mForwardId;
    /**
     * Package-private so SendMessageCommand can read the origin id and the files without getters.
     */
    final String mMessageId;
    final List<MailAttacheEntry> mAttachments;
    /**
     * Null for parameters built by the public no-argument Builder.
     */
    private final SendMessageCommand<?> mCommand;

    private SendMailParameters(Builder builder, MailboxContext mailboxContext) {
        super(mailboxContext);
        to = builder.mTo;
        cc = builder.mCc;
        bcc = builder.mBcc;
        subject = builder.mSubject;
        body = builder.mBody;
        from = builder.mFrom;
        html = builder.mHtml ? "1" : null;
        draft = builder.mDraft ? "1" : null;
        mDraftId = builder.mDraftId;
        mReplyId = builder.mReplyId;
        mForwardId = builder.mForwardId;
        mMessageId = builder.mMessageId;
        mAttachments = builder.mAttachments;
        mCommand = builder.mCommand;
    }

    /**
     * The command that sends these parameters.
     */
    public SendMessageCommand<?> getCommand() {
        return mCommand;
    }

    /**
     * Made by a SendMailParamsFactory; one made with new only holds the message the mail comes
     * from, to be handed to a factory.
     */
    public static class Builder {
        /**
         * Fixed at construction. The package-private constructor lets only SendMessageCommand bind
         * a command and the draft flag.
         */
        private final SendMessageCommand<?> mCommand;
        private final boolean mDraft;
        private String mTo, mCc, mBcc, mSubject, mBody, mFrom, mMessageId;
        private boolean mHtml;
        /**
         * Starts empty so send can call isEmpty without a null check; setAttachments replaces it
         * with the editor's list.
         */
        private List<MailAttacheEntry> mAttachments = new ArrayList<MailAttacheEntry>();
        /**
         * Package-private so the factories' applyOrigin can set them directly.
         */
        String mDraftId, mReplyId, mForwardId;

        public Builder() {
            this(null, false);
        }

        Builder(SendMessageCommand<?> command, boolean draft) {
            mCommand = command;
            mDraft = draft;
        }

        public Builder setTo(String to) {
            mTo = to;
            return this;
        }

        public Builder setCc(String cc) {
            mCc = cc;
            return this;
        }

        public Builder setBcc(String bcc) {
            mBcc = bcc;
            return this;
        }

        public Builder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder setBody(String body) {
            mBody = body;
            return this;
        }

        public Builder setFrom(String from) {
            mFrom = from;
            return this;
        }

        /**
         * The files the editor holds for sending.
         */
        public Builder setAttachments(AttachmentsEditor editor) {
            mAttachments = editor.getAttachments();
            return this;
        }

        public Builder setHtml(boolean html) {
            mHtml = html;
            return this;
        }

        /**
         * The message the mail comes from: the draft it was opened from, or the mail it answers or
         * passes on.
         */
        public Builder setMessageId(String messageId) {
            mMessageId = messageId;
            return this;
        }

        public SendMailParameters build() {
            // No account is given, and no command is told about these parameters; used for origin
            // holders, as ReplyMailCommand does.
            return new SendMailParameters(this, null);
        }

        /**
         * The parameters for the account; their command is then ready to run.
         */
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            SendMailParameters params = new SendMailParameters(this, mailboxContext);
            // Needs a builder made by a factory: with new Builder() mCommand is null and this call
            // throws NullPointerException. Each call queues another send on the same command.
            mCommand.send(context, params);
            return params;
        }
    }
}
