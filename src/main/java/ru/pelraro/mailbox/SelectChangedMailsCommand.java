/*
 * On the database pool, counts the stored messages of the current profile's account whose changes
 * column is above zero, and returns that count in a CommonResponse.
 */
package ru.pelraro.mailbox;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.DatabaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(logLevel = Log.Level.V, logTag = "SelectChangedMailsCommand")
public class SelectChangedMailsCommand extends DatabaseCommand<MailboxContextHolder, MailMessage, Integer> {

    public SelectChangedMailsCommand(Context context, MailboxContextHolder params) {
        super(context, params);
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            // Both conditions are ANDed, with the account taken from the login of the profile in
            // the params' mailbox context; countOf returns a long, which is cast to int.
            int count = (int) dao.countOf(dao.queryBuilder()
                    .setCountOf(true)
                    .where()
                    .gt("changes", 0)
                    .and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                    .prepare()
            );
            return new AsyncDbHandler.CommonResponse(count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new AsyncDbHandler.CommonResponse(0);
    }
}
