/*
 * Sends a folder's id and new name as POST parameters to folders/edit under the account's
 * authorization. On success the reply body is not read and an EmptyResult is returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Renames a folder of the account. The system folders are refused (ServerErrorResponse).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "edit"})
public class UpdateFolder extends MailboxServerCommand<UpdateFolder.Params, EmptyResult> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    // Any reply that reaches this point counts as success; nothing in it is checked.
    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        /**
         * Both fields go out with the POST request; id is the folder's numeric id.
         */
        @Param(method = HttpMethod.POST)
        private final long id;
        @Param(method = HttpMethod.POST)
        private final String name;

        public Params(MailboxContext mailboxContext, long id, String name) {
            super(mailboxContext);
            this.id = id;
            this.name = name;
        }
    }
}
