/*
 * A DatabaseCommand that deletes from the mails table the rows whose _id and account both match
 * the params, and wraps the delete count in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Removes a stored message header the server no longer has. The response's count is the rows
 * removed.
 */
public class RemoveMailCommand extends DatabaseCommand<RemoveMailCommand.Params, MailMessage, Integer> {

    public RemoveMailCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessage, Integer> builder = dao.deleteBuilder();
        // Both columns must match, so the same id stored under another account is kept. SelectArg
        // binds the values as arguments instead of writing them into the SQL. A count of 0 is a
        // normal result when nothing matched.
        builder.where().eq("_id", new SelectArg(getParams().getId())).and().eq("account", new SelectArg(getParams().getAccount()));
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(builder.delete());
    }

    /**
     * Adds no fields; the id is the message id string.
     */
    public static class Params extends FolderQueryParams<String> {

        public Params(String id, String account) {
            super(id, account);
        }
    }
}
