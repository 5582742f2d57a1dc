/*
 * Starts with a background GetMailMessageCommand. In onExecuteCommand it appends a send command
 * once the read yields content. Each finished sub-command overwrites the result, so the last one
 * to run decides it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.mailbox.cmd.sendmessage.ReplyMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A quick reply (from a notification or a watch): reads the message (from the store, else the
 * server), then sends the text to its reply address above the account's signature and the quoted
 * message, as the reply screen would. Ends with the send's result, or the read's when that fails.
 */
public class ReplyMailCommand extends CompositeCommand {

    private final String mMessageId;
    private final String mText;

    public ReplyMailCommand(Context context, MailboxContext mailboxContext, String messageId, String text) {
        super(context, mailboxContext);
        mMessageId = messageId;
        mText = text;
        addCommand(new GetMailMessageCommand(context, mailboxContext, messageId, false, RequestInitiator.BACKGROUND));
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Set for every sub-command, so a failed read leaves the read's result, and a send that
        // runs replaces it.
        setResult(result);
        // Only the read can produce content. The send's own result also arrives here and yields
        // null, so nothing more is added after it.
        MailMessageContent content = command instanceof GetMailMessageCommand ? ((GetMailMessageCommand) command).getContent() : null;
        if (content != null) {
            // Built with no progress callback and with the message id as origin, so the send
            // builder sets reply_id. Building for the account queues the server send, and
            // getCommand gives the command to run next in this batch.
            addCommand(new ReplyMessageCommand<>(null, new SendMailParameters.Builder().setMessageId(mMessageId).build())
                    .createSendBuilder()
                    .setTo(content.getReplyTo())
                    .setSubject(ReplyFragment.buildReplySubject(mContext, content.getSubject()))
                    .setBody(mText + ReplyFragment.buildReplyBody(mContext, content, getMailboxContext().getProfile().getLogin()))
                    .setFrom(getMailboxContext().getProfile().getLogin())
                    .build(mContext, getMailboxContext()).getCommand());
        }
        return result;
    }
}
