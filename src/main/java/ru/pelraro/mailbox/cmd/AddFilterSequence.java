/*
 * Runs the filter existence check inherited from the parent, then an add-filter request queued
 * after it, and records whether the server refused the new filter for being over a limit.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

public class AddFilterSequence extends CheckFilterExistingCommand {

    private boolean overLimit;

    public AddFilterSequence(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        super(context, mailboxContext, parameters);
        addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, parameters)));
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Only the add request's result is tested; an AuthResult whose data is the string
        // over_limit sets the flag, which then stays set.
        if (cmd instanceof AddFilterCommand && result != null && result instanceof CommandResult.AuthResult && "over_limit".equals(((CommandResult.AuthResult) result).getData())) {
            overLimit = true;
        }
        return result;
    }
}
