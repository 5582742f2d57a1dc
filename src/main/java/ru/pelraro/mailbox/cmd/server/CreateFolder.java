/*
 * Posts a new folder's name to folders/add and returns the numeric id the server gives it, read
 * from the reply's body object; the params carry the mailbox context that chooses the account.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Adds a folder to the account; the result is the new folder's id. A name the account already
 * has is refused (ServerErrorResponse).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "add"})
public class CreateFolder extends MailboxServerCommand<CreateFolder.Params, Long> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Long onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply without a body object or a numeric id throws JSONException, which is
            // rethrown as PostExecuteException so the command fails rather than returning no id.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getLong("id");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        /**
         * Sent in the form body as given; nothing here checks for an empty name or a name the
         * account already has.
         */
        @Param(method = HttpMethod.POST)
        private final String name;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            this.name = name;
        }
    }
}
