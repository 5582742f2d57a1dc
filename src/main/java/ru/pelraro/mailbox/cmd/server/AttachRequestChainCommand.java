/*
 * Runs one attachment request inside a command group, and the request's result always becomes the
 * group's result. When the server reports the message as not found, it adds a database command
 * keyed by the message id and the profile login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.MailDbCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.database.FolderQueryParams;

public class AttachRequestChainCommand extends CommandGroup<AttachRequestCommand> {

    private final String mMailId;

    public AttachRequestChainCommand(Context context, AttachRequestCommand.Params params, ProgressCallback<AttachRequestCommand.Progress> callback) {
        super(context, params.getMailboxContext());
        addCommand(new AttachRequestCommand(context, params, callback));
        // Kept so the follow-up database query can target the same message.
        mMailId = params.getMsgId();
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof AttachRequestCommand) {
            // Only a NotFoundResult adds the follow-up; other outcomes pass straight through as
            // the result.
            if (result instanceof CommandResult.NotFoundResult) {
                addCommand(new MailDbCommand(mContext, new FolderQueryParams<>(mMailId, getMailboxContext().getProfile().getLogin())));
            }
            setResult(result);
        }
        return result;
    }
}
