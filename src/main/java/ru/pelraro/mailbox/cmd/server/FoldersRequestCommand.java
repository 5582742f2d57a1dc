/*
 * Parses the folder list reply, whose body is a JSON array, into MailBoxFolders that each carry
 * the current profile's login. Subclasses such as LoadFoldersCommand call this parsing and then
 * store its result. Only name and id are required; every other field falls back to a default.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Asks for the account's folders with their counters; a password-protected folder gets access
 * type 1.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "list"})
public class FoldersRequestCommand extends MailboxServerCommand<MailboxContextHolder, FoldersRequestCommand.Result> {

    public FoldersRequestCommand(Context context, MailboxContextHolder params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray body = new JSONObject(response.getResponseString()).getJSONArray("body");
            List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
            // One element without name or id fails the whole list with PostExecuteException rather
            // than skipping that folder.
            for (int i = 0; i < body.length(); i++) {
                JSONObject json = body.getJSONObject(i);
                MailBoxFolder folder = new MailBoxFolder(json.getString("name"), json.getLong("id"));
                // The login is the account key under which LoadFoldersCommand later replaces the
                // stored folders.
                folder.setAccountName(getMailboxContext().getProfile().getLogin());
                // A missing parent gives -1, so top-level folders have parent -1; a parent sent as
                // 0 stays 0.
                folder.setParentId(json.optLong("parent", -1));
                // true gives 1, false or a missing field gives 0.
                folder.setAccessType(json.optBoolean("protected") ? 1 : 0);
                // Missing counters read as 0, e.g. a folder sent without messages and unread gets
                // 0 and 0.
                folder.setMessagesCount(json.optInt("messages"));
                folder.setUnreadCount(json.optInt("unread"));
                folders.add(folder);
            }
            return new Result(folders);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final List<MailBoxFolder> mFolders;

        public Result(List<MailBoxFolder> folders) {
            mFolders = folders;
        }

        public List<MailBoxFolder> getFolders() {
            return mFolders;
        }
    }
}
