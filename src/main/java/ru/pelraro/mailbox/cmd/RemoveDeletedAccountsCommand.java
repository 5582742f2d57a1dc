/*
 * Reads the accounts of one fixed type from AccountManager and gathers the names for which
 * MailboxProfile.isAccountDeleted returns true. It then runs a blocking query on the account table
 * for profiles whose _id is outside that list. The query's rows are not used, and the method
 * returns null whether the query succeeds or fails.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class RemoveDeletedAccountsCommand extends MailCommand<Object, ExecutionResult> {
    private final Dao<MailboxProfile, String> accountDao;
    private AsyncDbHandler dbHandler;
    private AccountManager accountManager;

    @Override
    protected ExecutionResult onExecute() {
        return deleteDeletedAccounts();
    }

    public RemoveDeletedAccountsCommand(Context context) {
        // Passes null as the params, since this command reads none.
        super(null);
        accountDao = MailContentProvider.getAccountDao(context);
        dbHandler = new AsyncDbHandler();
        accountManager = AccountManager.get(context);
    }

    protected ExecutionResult deleteDeletedAccounts() {
        try {
            List<String> loginsToKeep = new ArrayList<String>();
            AccountManager accountManager = this.accountManager;
            // An account name goes into the list only when isAccountDeleted reports true for it.
            for (Account mailAccount : accountManager.getAccountsByType("com.my.mail")) {
                if (MailboxProfile.isAccountDeleted(accountManager, mailAccount.name)) {
                    loginsToKeep.add(mailAccount.name);
                }
            }
            String keyLogin = "_id";
            QueryBuilder<MailboxProfile, String> builder = accountDao.queryBuilder();
            builder.where().notIn(keyLogin, loginsToKeep);
            // Waits for the query to finish. SQLException and InterruptedException are printed and
            // swallowed, and any other exception propagates.
            dbHandler.queryBlocking(accountDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
