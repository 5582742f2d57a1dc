package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores headers the server found for the account; headers already stored are kept as they are.
 * The result holds the given headers.
 */
public class InsertMailsCommand extends MailsDbCommand<InsertMailsCommand.Result> {

    public InsertMailsCommand(Dao<MailMessage, Integer> dao, Params params) {
        super(dao, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Result onExecute() {
        List<MailMessage> messages = getParams().getMessages();
        for (MailMessage message : messages) {
            message.setAccountName(getParams().getAccount());
        }
        new ContentMerger<MailMessage>(getParams().isRemoveTop(), getParams().isRemoveBottom(),
                new SearchMailsMergerDelegate(getDao())).merge(messages);
        return new Result(messages);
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
