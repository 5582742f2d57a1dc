/*
 * Loads the stored content of one mail message on the database pool, matched by id and account.
 * The outcome is wrapped as a command result. It is the content when found, a not-found result
 * when no row matches, and an auth result carrying the exception when the query fails.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.MailMessageContent;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
class SelectMailMessageContentCommand extends MailCommand<FolderQueryParams<String>, CommandResult<?>> {

    /**
     * Keeps the last loaded content, or null when nothing matched.
     */
    private MailMessageContent content;
    private final Dao<MailMessageContent, Integer> contentDao;

    SelectMailMessageContentCommand(Dao<MailMessageContent, Integer> contentDao, FolderQueryParams<String> params) {
        super(params);
        this.contentDao = contentDao;
    }

    @Override
    protected CommandResult<?> onExecute() {
        return loadContent();
    }

    protected CommandResult<?> loadContent() {
        CommandResult<?> result;
        try {
            QueryBuilder<MailMessageContent, Integer> builder = contentDao.queryBuilder();
            // Both id and account must match, so the same id under another account is not
            // returned.
            content = builder.where().eq("_id", getParams().getId()).and().eq("account", getParams().getAccount()).queryForFirst();
            result = content != null
                                    ? new CommandResult.FilterResponse<>(content) : new CommandResult.NotFoundResult();
        } catch (SQLException e) {
            e.printStackTrace();
            result = new CommandResult.AuthResult(e);
        }
        return result;
    }
}
