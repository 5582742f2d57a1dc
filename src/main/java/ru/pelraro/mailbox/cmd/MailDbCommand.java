/*
 * DatabaseCommand runs request on the handler's thread with the message-content DAO from getDao.
 * request builds a delete filtered by the params' id and account.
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
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Removes the stored body of one message, named by id and account, so that opening the message
 * fetches it again. The response's count is the rows removed.
 */
public class MailDbCommand extends DatabaseCommand<FolderQueryParams<String>, MailMessageContent, Integer> {

    public MailDbCommand(Context context, FolderQueryParams<String> params) {
        super(context, params);
    }

    @Override
    public Dao<MailMessageContent, Integer> getDao(Context context) {
        return MailContentProvider.getMailsContentDao(context);
    }

    /**
     * An SQLException is declared rather than caught, so it leaves this method to the handler that
     * called request.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessageContent, Integer> builder = dao.deleteBuilder();
        // Both conditions must match, so a body with the same id under another account stays. With
        // no matching row, the count is 0.
        builder.where().eq("_id", new SelectArg(getParams().getId())).and().eq("account", new SelectArg(getParams().getAccount()));
        return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(builder.delete());
    }
}
