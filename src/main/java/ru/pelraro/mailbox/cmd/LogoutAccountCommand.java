/*
 * Removes the system account first, then deletes the profile row by login, and then the folder,
 * mail and body rows whose account column is the login, in that order. Any SQLException ends the
 * sequence and is logged.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

/**
 * Logs the account out on the device: the system account goes with its tokens, and the profile,
 * folders and mail of the account leave the database. The server session is ended apart
 * (LogoutServerCommand). The result tells whether the data went.
 */
@Log.LogConfig(logLevel = Log.Level.I, logTag = "LogoutAccountCommand")
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class LogoutAccountCommand extends MailCommand<MailboxProfile, Boolean> {

    private static final Log LOG = Log.getLog(LogoutAccountCommand.class);

    private final Context mContext;

    public LogoutAccountCommand(Context context, MailboxProfile profile) {
        super(profile);
        mContext = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Boolean onExecute() {
        String login = getParams().getLogin();
        // The deprecated call with no callback or handler returns without waiting. The account may
        // still be being removed when the deletes start, and the outcome of the removal is not
        // checked.
        AccountManager.get(mContext).removeAccount(new Account(login, "com.my.mail"), null, null);
        // The deletes are separate statements; if one fails, those before it stay done and the
        // result is false.
        try {
            MailContentProvider.getAccountDao(mContext).deleteById(login);
            deleteOf(MailContentProvider.getFoldersDao(mContext), login);
            deleteOf(MailContentProvider.getMailsDao(mContext), login);
            deleteOf(MailContentProvider.getMailsContentDao(mContext), login);
            return true;
        } catch (SQLException e) {
            LOG.info("account data not removed", e);
            return false;
        }
    }

    private static <T> void deleteOf(Dao<T, Integer> dao, String login) throws SQLException {
        DeleteBuilder<T, Integer> builder = dao.deleteBuilder();
        // SelectArg binds the login as an argument instead of placing it in the SQL text.
        builder.where().eq("account", new SelectArg(login));
        builder.delete();
    }
}
