/*
 * Requests one page of headers for a folder by folder, offset and count, and parses each header
 * into a MailMessage for the current login. It stores the page in the mail table in one ORMLite
 * batch, then returns it with the server's total. Paging callers give the offset of the next page,
 * and the short constructor asks for the first 60. parseHeaders and parseHeader are public and
 * static, so other list-shaped replies can reuse them. getFolderId gives the base command the
 * folder this request concerns.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for a run of message headers of one folder (the newest 60 unless told) and stores them in
 * place of the stored ones they span. A folder that needs its password gives an
 * ErrorResult with the folder id; with notifyAuthFailure a refused session marks the
 * account unauthorized.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "list"})
public class LoadMessageCommand extends MailboxServerCommand<LoadMessageCommand.Params, LoadMessageCommand.Result> {

    public LoadMessageCommand(Context context, MailboxContext mailboxContext, long folderId, boolean notifyAuthFailure) {
        // Offset 0 loads from the top, which also makes store clear every unchanged stored header
        // of the folder before inserting the page.
        this(context, new Params(mailboxContext, folderId, 0, 60), notifyAuthFailure);
    }

    public LoadMessageCommand(Context context, Params params, boolean notifyAuthFailure) {
        super(context, params);
        setNotifyAuthFailure(notifyAuthFailure);
    }

    @Override
    protected long getFolderId() {
        // Tells the base command which folder the request is for, e.g. the id reported when that
        // folder needs its password.
        return getParams().folder;
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            // total is required; a reply without it fails the page even when the headers parsed. A
            // page may hold fewer headers than total.
            Result result = new Result(parseHeaders(body, getMailboxContext().getProfile().getLogin()), body.getInt("total"));
            // Storing happens before returning, so a database failure fails the whole command and
            // no unsaved page reaches the caller.
            store(result);
            return result;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * Puts the headers in place of the stored ones of the folder from the newest (or from the first
     * header when not loaded from the top) down to the oldest, so the folder holds the server's run
     * from its newest mail and the next page starts at the count it holds. Dates are in seconds, so
     * stored headers of the first header's second stay unless the run holds them; a header of the
     * run stored in another folder is replaced too. A stored header with local changes stays as it
     * is (folder, flags and change bits) until the offline sync has sent them.
     */
    private void store(final Result result) throws PostExecuteException {
        final Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(mContext);
        final List<MailMessage> messages = result.getMessages();
        try {
            // ORMLite's callBatchTasks runs both deletes and the inserts as one batch; any
            // exception inside aborts it and is wrapped below.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    DeleteBuilder<MailMessage, Integer> delete = dao.deleteBuilder();
                    // First delete: all headers of this account and folder whose changes column is
                    // 0; rows with pending offline changes are kept.
                    Where<MailMessage, Integer> where = delete.where().eq("account", new SelectArg(getMailboxContext().getProfile().getLogin()))
                            .and().eq("mFolder", new SelectArg(getParams().folder)).and().eq("changes", new SelectArg(0));
                    // When paging, only headers strictly older than the page's first one go. E.g.
                    // if the first header is dated 10:00:05, stored headers from 10:00:05 and
                    // newer stay; the ones in the page itself are replaced below.
                    if (getParams().offset > 0 && !messages.isEmpty()) {
                        where.and().lt("date", new SelectArg(messages.get(0).getDate()));
                    }
                    delete.delete();
                    // Each id is bound as a SelectArg so the in() clause passes values as
                    // arguments rather than as SQL text.
                    List<SelectArg> ids = new ArrayList<SelectArg>();
                    for (MailMessage message : messages) {
                        ids.add(new SelectArg(message.getId()));
                    }
                    Set<String> kept = new HashSet<String>();
                    if (!ids.isEmpty()) {
                        // Second delete: the page's ids in any folder of the account, unchanged
                        // ones only, so a message the server moved is not left in its old folder.
                        DeleteBuilder<MailMessage, Integer> replaced = dao.deleteBuilder();
                        replaced.where().eq("account", new SelectArg(getMailboxContext().getProfile().getLogin())).and().in("_id", ids)
                                .and().eq("changes", new SelectArg(0));
                        replaced.delete();
                        // what stays of the run holds local changes
                        for (MailMessage stored : dao.queryBuilder().where().eq("account", new SelectArg(getMailboxContext().getProfile().getLogin()))
                                .and().in("_id", ids).query()) {
                            // Ids found here still have local changes; they are skipped at insert
                            // so the local row wins.
                            kept.add(stored.getId());
                        }
                    }
                    for (MailMessage message : messages) {
                        if (!kept.contains(message.getId())) {
                            // create is enough because every unchanged row with this id was
                            // removed by the second delete above.
                            dao.create(message);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any failure inside the batch, SQL or not, becomes PostExecuteException.
            throw new PostExecuteException(e);
        }
    }

    /**
     * The headers of a list or search reply as messages of the account.
     */
    public static List<MailMessage> parseHeaders(JSONObject body, String account) throws JSONException {
        // messages is required; headers are parsed in order, and one bad header fails the whole
        // list.
        JSONArray headers = body.getJSONArray("messages");
        List<MailMessage> messages = new ArrayList<MailMessage>();
        for (int i = 0; i < headers.length(); i++) {
            messages.add(parseHeader(headers.getJSONObject(i), account));
        }
        return messages;
    }

    /**
     * A header of the mail API (dates in unix seconds, priority below 3 is high) as a message of
     * the account.
     */
    public static MailMessage parseHeader(JSONObject header, String account) throws JSONException {
        MailMessage message = new MailMessage();
        // id, folder and date are required (getString and getLong throw); every other field
        // defaults to empty, false or 0.
        message.setId(header.getString("id"));
        message.setAccountName(account);
        message.setFolder(header.getLong("folder"));
        // Seconds to milliseconds in long arithmetic, e.g. 1700000000 becomes 1700000000000.
        message.setDate(new Date(header.getLong("date") * 1000L));
        message.setFromFull(header.optString("from"));
        message.setToFull(header.optString("to"));
        message.setSubject(header.optString("subject"));
        message.setSnippet(header.optString("snippet"));
        message.setIsNew(header.optBoolean("unread"));
        message.setFlagged(header.optBoolean("flagged"));
        message.setReplied(header.optBoolean("replied"));
        message.setForwarded(header.optBoolean("forwarded"));
        // A missing priority reads as 3 and so NORMAL, e.g. 1 or 2 give HIGH while 3 or 5 give
        // NORMAL; only these two levels are kept.
        message.setPriority(header.optInt("priority", 3) < 3 ? MailPriority.HIGH : MailPriority.NORMAL);
        // Only whether there are attachments is kept, not how many.
        message.setHasAttaches(header.optInt("attach_count") > 0);
        return message;
    }

    public static class Params extends MailboxContextHolder {
        @Param
        private final long folder;
        /**
         * Also read by store: above 0 it limits the first delete by the page's first date.
         */
        @Param
        private final int offset;
        @Param
        private final int count;

        public Params(MailboxContext mailboxContext, long folder, int offset, int count) {
            super(mailboxContext);
            this.folder = folder;
            this.offset = offset;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            // Equal params describe the same page request of the same context; the cast follows
            // super.equals.
            return super.equals(o) && folder == ((Params) o).folder && offset == ((Params) o).offset && count == ((Params) o).count;
        }

        @Override
        public int hashCode() {
            // The long folder is folded to int by xoring its two halves, as Long.hashCode does,
            // e.g. folder 5 contributes 5; offset and count follow with the factor 31.
            return 31 * (31 * (31 * super.hashCode() + (int) (folder ^ (folder >>> 32))) + offset) + count;
        }
    }

    public static class Result {
        private final List<MailMessage> mMessages;
        /**
         * The server's total, which does not depend on how many headers this page holds.
         */
        private final int mTotalCount;

        public Result(List<MailMessage> messages, int totalCount) {
            mMessages = messages;
            mTotalCount = totalCount;
        }

        public List<MailMessage> getMessages() {
            return mMessages;
        }

        public int getTotalCount() {
            return mTotalCount;
        }
    }
}
