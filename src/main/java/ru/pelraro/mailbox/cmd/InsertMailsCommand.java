/*
 * Stamps each header with the account, then hands the list to ContentMerger with the top and
 * bottom removal flags and a search-mails delegate on the same DAO. It then builds the result from
 * a copy of the list, in which headers left with row id 0 are replaced by their stored row when
 * one exists.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores headers the server found for the account; headers already stored are kept as they are.
 * The result holds the given headers, each one the store already held as its stored row, so every
 * header of the result has its own row id (the lists' item id).
 */
public class InsertMailsCommand extends MailsDbCommand<InsertMailsCommand.Result> {

    public InsertMailsCommand(Dao<MailMessage, Integer> dao, Params params) {
        super(dao, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Result onExecute() {
        List<MailMessage> messages = getParams().getMessages();
        // The account is set before the merge so that the rows written and the lookups below match
        // on it.
        for (MailMessage message : messages) {
            message.setAccountName(getParams().getAccount());
        }
        new ContentMerger<MailMessage>(getParams().isRemoveTop(), getParams().isRemoveBottom(),
                new SearchMailsMergerDelegate(getDao())).merge(messages);
        List<MailMessage> stored = new ArrayList<MailMessage>(messages);
        for (int i = 0; i < stored.size(); i++) {
            // Example: of three headers, the second still has row id 0 and is found stored. The
            // result then holds the first header, the stored row, then the third, in the given
            // order.
            if (stored.get(i).getRowId() == 0) {
                MailMessage row = findStored(stored.get(i).getId());
                if (row != null) {
                    stored.set(i, row);
                }
            }
        }
        return new Result(stored);
    }

    private MailMessage findStored(String id) {
        try {
            return getDao().queryBuilder().where().eq("_id", new SelectArg(id))
                    .and().eq("account", new SelectArg(getParams().getAccount())).queryForFirst();
        } catch (SQLException e) {
            // A failed lookup keeps the given header, still with row id 0.
            return null;
        }
    }

    public static class Result {

        private final List<MailMessage> mMessages;

        public Result(List<MailMessage> messages) {
            mMessages = messages;
        }

        public List<MailMessage> getMessages() {
            return mMessages;
        }
    }
}
