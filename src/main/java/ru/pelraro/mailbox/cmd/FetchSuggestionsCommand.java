/*
 * Fetches label suggestions for one label through a single server request and keeps a copy of them
 * for the caller. The composite executes the queued request, and the hook below reads the
 * suggestions out of a successful FilterResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.LabelItem;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FetchSuggestionsCommand extends CompositeCommand {

    /**
     * Stays null until the request has returned a FilterResponse, so callers must check it before
     * use.
     */
    private List<LabelItem> suggestions;

    public FetchSuggestionsCommand(Context context, MailboxContext mailboxContext, String label) {
        super(context, mailboxContext);
        addCommand(new GetSuggestionsRequestCommand(context, new GetSuggestionsRequestCommand.Params(mailboxContext, label)));
    }

    public List<LabelItem> getSuggestions() {
        return suggestions;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof GetSuggestionsRequestCommand && result instanceof CommandResult.FilterResponse) {
            GetSuggestionsRequestCommand.Result data = (GetSuggestionsRequestCommand.Result)((GetSuggestionsRequestCommand)cmd).getOkData((CommandResult.FilterResponse<?>)result);
            // Copied into a new list so the field does not share the response's list.
            suggestions = new ArrayList<LabelItem>(data.getSuggestions());
        }
        return result;
    }
}
