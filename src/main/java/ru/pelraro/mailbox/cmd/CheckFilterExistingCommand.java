/*
 * The constructor queues one FilterExistsRequest, and onExecuteCommand inspects its result, sets
 * the flag and may drop the rest of the queue. Subclasses add their own commands after this
 * constructor returns, so those run only when the check succeeds and finds no other filter.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.cmd.server.UrlPath;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server whether another filter of the account already takes one of the filter's
 * senders (the filter being edited does not count). When one does, the commands queued after the
 * check (by subclasses) do not run; the result stays the check's.
 */
public class CheckFilterExistingCommand extends CompositeCommand {

    /**
     * Stays false when the request fails, so false alone does not mean the check succeeded.
     */
    private boolean mFilterExisting;

    public CheckFilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        this(context, mailboxContext, parameters, null);
    }

    public CheckFilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters, String idToUpdate) {
        super(context, mailboxContext);
        addCommand(new FilterExistsRequest(context, new UpdateFilterCommand.Params(mailboxContext, parameters, idToUpdate)));
    }

    public boolean isFilterExisting() {
        return mFilterExisting;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof FilterExistsRequest) {
            AddFilterCommand.FilterResult other = ((FilterExistsRequest) cmd).getOkData((CommandResult<?>) result);
            // Example: if the server names filter 17, the flag becomes true. A success with a null
            // filter id leaves the flag false and the queue runs on.
            mFilterExisting = other != null && other.getFilterId() != null;
            // Nothing more is sent when the check failed or found another filter.
            if (other == null || mFilterExisting) {
                removeAllCommands();
            }
        }
        return result;
    }

    /**
     * Sends the filter as AddFilterCommand does; the result's filter id is that of the other
     * filter, or null when there is none.
     */
    @UrlPath(pathSegments = {"api", "v1", "filters", "exists"})
    private static class FilterExistsRequest extends AddFilterCommand {

        // Only the URL path differs from AddFilterCommand; the parameters and response parsing are
        // inherited.
        public FilterExistsRequest(Context context, Params params) {
            super(context, params);
        }
    }
}
