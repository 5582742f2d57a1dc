/*
 * Posts a folder id to folders/delete and returns an empty result; the stored folder list is not
 * changed here, but only when LoadFoldersCommand next replaces it.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes a folder of the account; the server moves its mail to the bin. The system folders are
 * refused (ServerErrorResponse).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "delete"})
public class DeleteFolder extends MailboxServerCommand<DeleteFolder.Params, EmptyResult> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        /**
         * The same numeric id FoldersRequestCommand reads from each folder's id field.
         */
        @Param(method = HttpMethod.POST)
        private final long id;

        public Params(MailboxContext mailboxContext, long id) {
            super(mailboxContext);
            this.id = id;
        }
    }
}
