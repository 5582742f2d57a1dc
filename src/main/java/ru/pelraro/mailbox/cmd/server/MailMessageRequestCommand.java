/*
 * Fetches one message by id and builds a MailMessageContent for the current login from the reply's
 * body: headers, the plain and HTML bodies, and three attachment lists. The attachment count given
 * to the content is the sum of all three lists. A custom delegate turns a "404" error into an
 * ErrorResult keyed by message id and login, and a denied folder into an AuthResult for the
 * context's folder.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for one message's body and attachment list (its read state stays as it is): its files, its files
 * sent as links (with the link group that gives their file ids) and its cloud files. An attachment is
 * stored under "messageId_attachId", as the server numbers attachments per message. A message the
 * server no longer has gives an ErrorResult with its id and account, so that the local copy can
 * go; one in a locked folder an AuthResult.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "get"})
public class MailMessageRequestCommand extends MailboxServerCommand<MailMessageRequestCommand.Params, MailMessageRequestCommand.Result> {

    public MailMessageRequestCommand(Context context, Params params, RequestInitiator initiator) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // All three lists must be present, even if empty (getJSONArray throws otherwise);
            // from, to, cc, reply_to, subject and both bodies default to empty strings.
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            String id = body.getString("id");
            JSONArray attachments = body.getJSONArray("attachments");
            JSONArray links = body.getJSONArray("links");
            JSONArray clouds = body.getJSONArray("cloud");
            // Date seconds become milliseconds; the last argument counts every attachment, e.g. 2
            // files, 1 link and 1 cloud file give 4.
            MailMessageContent content = new MailMessageContent(id, getMailboxContext().getProfile().getLogin(),
                    body.getLong("folder"), body.getLong("date") * 1000L, body.optString("from"), body.optString("to"),
                    body.optString("cc"), body.optString("reply_to"), body.optString("subject"), body.optString("body_plain"),
                    body.optString("body_html"), attachments.length() + links.length() + clouds.length());
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attach = attachments.getJSONObject(i);
                // E.g. attachment 2 of message m1 is stored as m1_2, so attachments of different
                // messages never share an id.
                content.getAttachList().add(new Attach(content, id + "_" + attach.getString("id"), attach.getString("name"),
                        attach.getLong("size")));
            }
            // isNull is true for a JSON null or a missing key, keeping these as Java null instead
            // of the string "null" that getString gives for a JSON null.
            content.setAttachLinkGroup(body.isNull("link_group") ? null : body.getString("link_group"),
                    body.isNull("link_due_date") ? null : body.getString("link_due_date"));
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                // file_id may be null the same way; name, size and url are required.
                content.getAttachLinksList().add(new AttachLink(content, link.getString("name"), link.getLong("size"),
                        link.isNull("file_id") ? null : link.getString("file_id"), link.getString("url")));
            }
            for (int i = 0; i < clouds.length(); i++) {
                JSONObject cloud = clouds.getJSONObject(i);
                // path is kept so it can be joined to the base URL that GetCloudAttachUrlCommand
                // returns.
                content.getAttachmentsCloud().add(new AttachCloud(content, cloud.getString("name"), cloud.getLong("size"),
                        cloud.getString("path")));
            }
            return new Result(content);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected Delegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            CommandResult<?> onError(Response response) {
                // The body is read before transformResponse is applied to it; only a result equal
                // to "404" counts as a missing message, and every other error takes the default
                // path.
                response.readResponse();
                if ("404".equals(transformResponse(response.getResponseString()))) {
                    // Message id and login are enough for the caller to find and remove the stored
                    // copy.
                    return new CommandResult.ErrorResult<>(new FolderQueryParams<>(getParams().mMsgId,
                            getMailboxContext().getProfile().getLogin()));
                }
                return super.onError(response);
            }

            /**
             * Not an ErrorResult, which would remove the local copy.
             */
            @Override
            CommandResult<?> onFolderAccessDenied() {
                // The folder id comes from the mailbox context, not from the message.
                return new CommandResult.AuthResult<>(getMailboxContext().getFolderId());
            }
        };
    }

    public static class Params extends MailboxContextHolder {
        @Param(name = "id")
        private final String mMsgId;
        private final boolean mForceRefresh;

        public Params(MailboxContext mailboxContext, String msgId, boolean forceRefresh) {
            super(mailboxContext);
            mMsgId = msgId;
            mForceRefresh = forceRefresh;
        }

        @Override
        public boolean equals(Object o) {
            // Requires a non-null message id, which is dereferenced here and in hashCode.
            return super.equals(o) && mMsgId.equals(((Params) o).mMsgId) && mForceRefresh == ((Params) o).mForceRefresh;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * super.hashCode() + mMsgId.hashCode()) + (mForceRefresh ? 1 : 0);
        }
    }

    public static class Result {
        private final MailMessageContent mContent;

        public Result(MailMessageContent content) {
            mContent = content;
        }

        public MailMessageContent getContent() {
            return mContent;
        }
    }
}
