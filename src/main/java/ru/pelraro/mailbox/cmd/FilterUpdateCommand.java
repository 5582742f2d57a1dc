/*
 * Updates an existing mail filter by queueing a server update after the filter-existence handling
 * set up by the superclass constructor. When the update succeeds and the command has not been
 * cancelled, it records the filter id returned by the server and queues a refresh of the filter
 * list. getFilterId returns null until that has happened.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterUpdateCommand extends CheckFilterExistingCommand {

    private String filterId;

    public FilterUpdateCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters, String idToUpdate) {
        super(context, mailboxContext, filterParameters, idToUpdate);
        // Queued after whatever the superclass constructor adds, so it runs after those commands.
        addCommand(new UpdateFilterCommand(context, new UpdateFilterCommand.Params(mailboxContext, filterParameters, idToUpdate)));
    }

    public String getFilterId() {
        return filterId;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // The filter id is taken only from an OK update result, and only while the group is still
        // not cancelled.
        if (cmd instanceof UpdateFilterCommand && result != null && ServerCommandBase.statusOK(result)) {
            if (!isCancelled()) {
                AddFilterCommand.FilterResult filterResult = (AddFilterCommand.FilterResult) ((UpdateFilterCommand) cmd)
                        .getOkData((CommandResult.FilterResponse) result);
                filterId = filterResult.getFilterId();
                // The refresh is queued only after a successful update, so a failed update leaves
                // the local filter list as it is.
                addCommand(new RefreshFiltersCommand(mContext, getMailboxContext()));
            }
        }
        return result;
    }
}
