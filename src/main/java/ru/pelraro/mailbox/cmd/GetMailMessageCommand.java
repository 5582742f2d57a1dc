/*
 * Gets one message's content, reading it from the local table first and fetching it from the
 * server only when no local row exists. Each finished step is inspected in the execution hook,
 * which queues the next one: a server fetch after a local miss, an insert after a successful
 * fetch, one retry after a retry result, or removal of the mail and its content after an error
 * result. The content field is filled from whichever source supplies it, and the insert's result
 * becomes the command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "GetMailMessageCmd", logLevel = Log.Level.V)
public class GetMailMessageCommand extends CompositeCommand {

    private static final Log LOG = Log.getLog(GetMailMessageCommand.class);

    private final String messageId;
    private final boolean forceRefresh;
    private final RequestInitiator initiator;

    private final Dao<MailMessageContent, Integer> contentDao;
    /**
     * Counts server retries already queued; because the retry branch requires it to be below 1, at
     * most one retry is made per command.
     */
    private int retryCount = 0;

    /**
     * Null until a local read or a server fetch supplies content.
     */
    private MailMessageContent content;

    public GetMailMessageCommand(Context context, MailboxContext mailboxContext, String messageId, boolean forceRefresh, RequestInitiator initiator) {
        super(context, mailboxContext);
        this.messageId = messageId;
        this.forceRefresh = forceRefresh;
        this.initiator = initiator;
        contentDao = MailContentProvider.getMailsContentDao(context);
        String login = mailboxContext.getProfile().getLogin();
        // The local lookup is given the message id, with the profile login as its account.
        addCommand(new SelectMailMessageContentCommand(contentDao, new FolderQueryParams(messageId, login)));
    }

    public MailMessageContent getContent() {
        return content;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {

        T result = super.onExecuteCommand(cmd);

        // A successful local read supplies the content and queues nothing more. Only a
        // NotFoundResult leads to a server request; other failures add nothing.
        if (cmd instanceof SelectMailMessageContentCommand && result != null) {
            if (ServerCommandBase.statusOK(result)) {
                content = ((CommandResult.FilterResponse<MailMessageContent>) result).getData();
                onSetStatusFromExecutedCommand((CommandResult.FilterResponse) result);
            } else {
                if (result instanceof CommandResult.NotFoundResult) {
                    addCommand(new MailMessageRequestCommand(mContext, new MailMessageRequestCommand.Params(getMailboxContext(), messageId, forceRefresh), initiator));
                }
            }
        } else if (cmd instanceof MailMessageRequestCommand && result != null) {

            if (ServerCommandBase.statusOK(result)) {
                final MailMessageRequestCommand.Result data = (MailMessageRequestCommand.Result) ((MailMessageRequestCommand)cmd).getOkData((CommandResult.FilterResponse) result);
                // getResult() here is this composite's own result, not the request's. When it is
                // not a FilterResponse, or the reply has no content, the command reports an
                // AuthResult and queues no insert.
                if (getResult() instanceof CommandResult.FilterResponse && data.getContent() != null) {
                    content = data.getContent();
                    addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.MailContentParams(content)));
                } else {
                    setResult(new CommandResult.AuthResult());
                }
            } else if (((MailMessageRequestCommand) cmd).getResult() instanceof CommandResult.RetryResult && retryCount < 1) {
                ++retryCount;
                // The retry reuses the failed request's parameters, so the message id and
                // forceRefresh are kept.
                MailMessageRequestCommand.Params params = (MailMessageRequestCommand.Params) ((MailMessageRequestCommand) cmd).getParams();
                addCommand(new MailMessageRequestCommand(mContext, params, initiator));
            } else if (((MailMessageRequestCommand) cmd).getResult() instanceof CommandResult.ErrorResult) {
                // The error result carries the FolderQueryParams of the failing message, whose id
                // and account drive removal of both the mail row and its stored content.
                FolderQueryParams value = (FolderQueryParams) ((CommandResult.ErrorResult) cmd.getResult()).getData();
                addCommand(new RemoveMailCommand(mContext, new RemoveMailCommand.Params(((String) value.getId()), value.getAccount())));
                addCommand(new RemoveMailContentCommand(mContext, new FolderQueryParams(value.getId(), value.getAccount())));
            }
        } else if (cmd instanceof InsertMailContentCommand) {
            if (result != null) {
                // A non-null insert result replaces the command's result, so callers see the
                // outcome of storing the content.
                setResult(result);
            }
        }

        return result;
    }

}
