/*
 * Finds people suggestions in two server steps that must run in order. The folder list is loaded
 * first, and only when that succeeds is a people search queued with those folders. The suggestions
 * from a successful search are copied into the stored list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.LoadFoldersCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

public class SearchPeopleChainCommand extends CompositeCommand {

    /**
     * Stays null unless both steps succeed, so callers must check for null before use.
     */
    private List<SearchSuggestion> people;

    public SearchPeopleChainCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        // Only the first step is queued here; the second is added from onExecuteCommand once the
        // folders are known.
        addCommand(new LoadFoldersCommand(context, mailboxContext, false));
    }

    public List<SearchSuggestion> getPeople() {
        return people;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        Object resultValue = super.onExecuteCommand(command);
        if (command instanceof LoadFoldersCommand && ServerCommandBase.statusOK(resultValue)) {
            LoadFoldersCommand.Result loadFoldersResponse = (LoadFoldersCommand.Result)((LoadFoldersCommand)command).getOkData((CommandResult)resultValue);
            addCommand(new SearchPeopleCommand(mContext, new SearchPeopleCommand.Params(getMailboxContext(), loadFoldersResponse.getFolders())));
        } else if (command instanceof SearchPeopleCommand && ServerCommandBase.statusOK(resultValue)) {
            SearchPeopleCommand.Result searchPeopleResponse = (SearchPeopleCommand.Result)((SearchPeopleCommand)command).getOkData((CommandResult)resultValue);
            // Copied, so later changes to the response's list do not affect the stored one.
            people = new ArrayList<>(searchPeopleResponse.getSuggestions());
        }

        return (T) resultValue;
    }
}
