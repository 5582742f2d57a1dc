/*
 * Searches the mailbox on the server a page at a time and stores the found mails locally. The
 * constructor queues one request per 60-mail page covering the asked range. As a page request
 * succeeds, onExecuteCommand queues an insert of its mails, and each insert's persisted mails are
 * appended to the collected list. The total count reported by the server is kept for paging.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SearchCmd")
public class SearchMailsCommand extends CompositeCommand {

    /**
     * Overwritten by every successful page, so it holds the value from the last page processed.
     */
    private int totalCount;
    private final int offset;
    private final int count;
    private final MailboxSearch search;
    private final Dao<MailMessage, Integer> mailDao;
    /**
     * Filled in the order the insert commands finish, from their results rather than from the raw
     * server data.
     */
    private final List<MailMessage> messages = new ArrayList<>();

    private static final Log log = Log.getLog(SearchMailsCommand.class);

    public SearchMailsCommand(Context context, MailboxContext mailboxContext, int offset, int count, MailboxSearch search) {
        super(context, mailboxContext);
        this.offset = offset;
        this.count = count;
        this.search = search;
        mailDao = MailContentProvider.getMailsDao(context);

        // Requests are queued at construction, so they run when the composite command executes.
        enqueuePageRequests();
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    // Requests pages of 60 mails covering the range [offset, offset + count)
    void enqueuePageRequests() {
        // Pages are 1-based. Example: offset 70 and count 50 give fromPage 70/60+1 = 2 and
        // tillPage (70+50+59)/60 = 2, so only page 2 (mails 60 to 119) is requested; count 0 at
        // offset 0 gives tillPage 0 and no request.
        int fromPage = offset / 60 + 1;
        int tillPage = (offset + count + 60 - 1) / 60;
        for (int page = fromPage; page <= tillPage; ++page) {
            addCommand(new SearchMailsRequestCommand(mContext,
                    new SearchMailsRequestCommand.Params(getMailboxContext(), page, 60, search)));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        Object resultValue = super.onExecuteCommand(command);

        // A failed page request is passed through without queuing an insert, so its mails are
        // absent from the result.
        if (command instanceof SearchMailsRequestCommand && ServerCommandBase.statusOK(resultValue)) {
            SearchMailsRequestCommand.Result searchMailsResponse = (SearchMailsRequestCommand.Result)
                    ((SearchMailsRequestCommand)command).getOkData((CommandResult.FilterResponse)resultValue);

            // The message list is copied before it is handed to the insert command.
            addCommand(new InsertMailsCommand(mailDao,
                    new MailsDbCommand.Params(
                            new ArrayList<>(searchMailsResponse.getMessages()),
                            getMailboxContext().getProfile().getLogin(), false, false)));

            totalCount = searchMailsResponse.getTotalCount();
        } else if(command instanceof InsertMailsCommand) {
            InsertMailsCommand.Result persistResult = (InsertMailsCommand.Result)resultValue;
            messages.addAll(persistResult.getMessages());
        }

        return (T) resultValue;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
