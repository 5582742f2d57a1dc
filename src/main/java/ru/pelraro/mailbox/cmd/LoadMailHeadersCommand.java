/*
 * Queues a single LoadMessageCommand for offset and count in the context's folder, and
 * onExecuteCommand inspects its result before passing it on.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.LoadMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads one page of headers of the context's folder from the server into the local store. The
 * observer (may be null) is told, on the command's thread, when the server has none there. A
 * background request marks the account unauthorized when its session is refused.
 */
public class LoadMailHeadersCommand extends CompositeCommand {

    private final DataManager.CacheEmptyObserver mObserver;

    public LoadMailHeadersCommand(Context context, MailboxContext mailboxContext, DataManager.CacheEmptyObserver observer,
                                  int offset, int count, RequestInitiator initiator) {
        super(context, mailboxContext);
        mObserver = observer;
        // Only a BACKGROUND initiator turns on the auth-failure flag; every other initiator leaves
        // it off.
        addCommand(new LoadMessageCommand(context, new LoadMessageCommand.Params(mailboxContext, mailboxContext.getFolderId(),
                offset, count), initiator == RequestInitiator.BACKGROUND));
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // The cast to LoadMessageCommand holds because it is the only command queued. statusOK is
        // checked first, so getOkData is read only for a successful result, and an empty message
        // list is what triggers onCacheEmpty.
        if (mObserver != null && ServerCommandBase.statusOK(result)
                && ((LoadMessageCommand) command).getOkData((CommandResult<?>) result).getMessages().isEmpty()) {
            mObserver.onCacheEmpty();
        }
        return result;
    }
}
