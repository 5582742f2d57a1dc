package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for the newest message headers of one folder. A folder that needs its password gives an
 * AccessDeniedResult with the folder id; with notifyAuthFailure a refused session marks the
 * account unauthorized.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "list"})
public class LoadMessageCommand extends MailboxServerCommand<LoadMessageCommand.Params, LoadMessageCommand.Result> {

    public LoadMessageCommand(Context context, MailboxContext mailboxContext, long folderId, boolean notifyAuthFailure) {
        super(context, new Params(mailboxContext, folderId));
        setNotifyAuthFailure(notifyAuthFailure);
    }

    @Override
    protected long getFolderId() {
        return getParams().folder;
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            JSONArray headers = body.getJSONArray("messages");
            List<MailMessage> messages = new ArrayList<MailMessage>();
            for (int i = 0; i < headers.length(); i++) {
                messages.add(parseHeader(headers.getJSONObject(i), getMailboxContext().getProfile().getLogin()));
            }
            return new Result(messages, body.getInt("total"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * A header of the mail API (dates in unix seconds, priority below 3 is high) as a message of
     * the account.
     */
    public static MailMessage parseHeader(JSONObject header, String account) throws JSONException {
        MailMessage message = new MailMessage();
        message.setId(header.getString("id"));
        message.setAccountName(account);
        message.setmFolder(header.getLong("folder"));
        message.setmDate(new Date(header.getLong("date") * 1000L));
        message.setMFromFull(header.optString("from"));
        message.setMToFull(header.optString("to"));
        message.setSubject(header.optString("subject"));
        message.setSnippet(header.optString("snippet"));
        message.setIsNew(header.optBoolean("unread"));
        message.setFlagged(header.optBoolean("flagged"));
        message.setReplied(header.optBoolean("replied"));
        message.setForwarded(header.optBoolean("forwarded"));
        message.setPriority(header.optInt("priority", 3) < 3 ? MailPriority.HIGH : MailPriority.NORMAL);
        message.setHasAttaches(header.optInt("attach_count") > 0);
        return message;
    }

    public static class Params extends MailboxContextHolder {
        @Param
        private final long folder;

        public Params(MailboxContext mailboxContext, long folder) {
            super(mailboxContext);
            this.folder = folder;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && folder == ((Params) o).folder;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (int) (folder ^ (folder >>> 32));
        }
    }

    public static class Result {
        private final List<MailMessage> mMessages;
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
