/*
 * Database command that runs a local mail search for one account and returns one page of matches
 * plus the total match count for paging. The search object adds its own where clauses. Those are
 * then narrowed to the account's login and to the folder ids read from the folders table. The
 * messages and the count come back together in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class SearchLocalCommand extends DatabaseCommand<SearchLocalCommand.Params, MailMessage, Integer> {

    private Dao<MailBoxFolder, Integer> foldersDao;

    public SearchLocalCommand(Context context, Params params) {
        super(context, params);
        // Folder ids come from a separate DAO, while messages come from the DAO returned by
        // getDao.
        foldersDao = MailContentProvider.getFoldersDao(context);
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> qb = dao.queryBuilder();
        Where<MailMessage, Integer> where = qb.where();
        // The search clauses go in first, and the and() below joins them with the account and
        // folder conditions. This relies on addWhereClauses leaving one clause open for that join.
        getParams().mSearch.addWhereClauses(where);
        where.and().eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and()
                .in("mFolder", getFolderIds());
        // Ordering by _id with false is descending in ORMLite, so higher ids come first. For
        // example, offset 40 and limit 20 return rows 41 to 60 of that order.
        qb.orderBy("_id", false)
          .limit((long) getParams().mLimit)
          .offset((long) getParams().mOffset);
        List<MailMessage> messages = dao.query(qb.prepare());
        // Reuses the same Where without limit or offset, so the count covers every match. For
        // example, 137 matches give a totalCount of 137 while the page holds at most 20 messages.
        int totalCount = countMatching(dao, where);
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(messages, totalCount, null);
    }

    private int countMatching(Dao<MailMessage, Integer> dao, Where<MailMessage, Integer> where) throws SQLException {
        QueryBuilder<MailMessage, Integer> qb = dao.queryBuilder();
        // setCountOf makes the prepared statement a COUNT query instead of a row select.
        qb.setCountOf(true);
        qb.setWhere(where);
        return ((int)dao.countOf(qb.prepare()));
    }

    private List<Long> getFolderIds() throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> qb = foldersDao.queryBuilder();
        // Keeps this account's folders whose access_type is 0, leaving out the two folders with
        // the fixed ids below.
        qb.where()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and()
                .eq("access_type", 0)
                .and()
                .ne("_id", 950L)
                .and()
                .ne("_id", 500002L);
        List<MailBoxFolder> folders = foldersDao.query(qb.prepare());
        List<Long> ids = new ArrayList<Long>();
        for(MailBoxFolder folder : folders) {
            ids.add(folder.getId());
        }
        return ids;
    }

    public static final class Params extends MailboxContextHolder {
        private final MailboxSearch mSearch;
        private final int mOffset;
        private final int mLimit;

        public Params(MailboxContext mailboxContext, MailboxSearch search, int offset, int limit) {
            super(mailboxContext);
            mSearch = search;
            mOffset = offset;
            mLimit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }

            Params params = (Params) o;

            if (mLimit != params.mLimit) {
                return false;
            }
            if (mOffset != params.mOffset) {
                return false;
            }
            if (mSearch != null ? !mSearch.equals(params.mSearch) : params.mSearch != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = mSearch != null ? mSearch.hashCode() : 0;
            result = 31 * result + mOffset;
            result = 31 * result + mLimit;
            return result;
        }
    }
}
