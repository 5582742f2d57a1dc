/*
 * Moves messages to a new parent folder and, unless the context's current folder is virtual,
 * updates the new parent's last message id. The move command is queued first and the last-id
 * update second.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MoveMessagesCommand extends CompositeCommand {

    public MoveMessagesCommand(Context context, MailboxContext mailboxContext, long newParent, int moveType, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(getMailboxContext(), newParent, moveType, ids)));
        if (!MailBoxFolder.isVirtual(mailboxContext.getFolderId())) {
            // Uses the last id in the array, so ids must hold at least one id when the current
            // folder is not virtual.
            String lastMsgId = ids[ids.length - 1];
            addCommand(new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(mailboxContext, newParent, lastMsgId, false)));
        }
    }
}
