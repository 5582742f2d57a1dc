/*
 * Changes a flag on the given messages by running a single UpdateMailMessageFlag command for the
 * mailbox context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkMessageFlagCommand extends CompositeCommand {

    public MarkMessageFlagCommand(Context context, MailboxContext mailboxContext, MarkMessageCommand.MARK_OPERATION operation, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageFlag(context, new UpdateMailMessageFlag.Params(getMailboxContext(), operation, ids)));
    }
}
