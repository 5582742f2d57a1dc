/*
 * Holds the context and mailbox context shared by its commands; createRequest adds the given
 * commands in argument order. Each executed command passes through onExecuteCommand. For
 * ServerCommandBase commands only, the result goes to onSetStatusFromExecutedCommand, whose
 * default overwrites the composite's result, so the last server command run decides it.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs commands for one mailbox one after another (see CommandBatch). The result of each server
 * command becomes the composite's result, so a request wrapped by createRequest ends with the
 * request's result; subclasses may set it from other commands too.
 */
public class CompositeCommand extends CommandBatch {

    protected final Context mContext;
    private final MailboxContext mMailboxContext;

    public CompositeCommand(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public static CompositeCommand createRequest(Context context, MailboxContext mailboxContext, MailCommand<?, ?>... commands) {
        CompositeCommand composite = new CompositeCommand(context, mailboxContext);
        // Commands are added in the order given, which is the order CommandBatch runs them.
        for (MailCommand<?, ?> command : commands) {
            composite.addCommand(command);
        }
        return composite;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Results of commands that are not server commands leave the composite's result unchanged.
        if (command instanceof ServerCommandBase) {
            // The cast relies on a ServerCommandBase result being a CommandResult. For example,
            // with two server commands run, the composite ends with the second one's result.
            onSetStatusFromExecutedCommand((CommandResult<?>) result);
        }
        return result;
    }

    /**
     * Subclasses override this to choose which result to keep, for example the first failure
     * rather than the latest result.
     */
    protected void onSetStatusFromExecutedCommand(CommandResult<?> result) {
        setResult(result);
    }
}
