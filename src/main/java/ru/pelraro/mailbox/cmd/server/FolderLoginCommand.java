/*
 * Posts a folder id and password, copied from the FolderLoginCommand of the mailbox package, to
 * folders/login. When the reply succeeds, it records that folder id in the shared mailbox context.
 * Later commands that use the same context then see the folder as unlocked.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Sends a folder's password. When the server takes it, the folder is open for the session and is
 * unlocked in the mailbox context (a BaseMailboxContext) too, so its access checks let it
 * through. A wrong password is refused (ServerErrorResponse, an ErrorResult).
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "login"})
public class FolderLoginCommand extends MailboxServerCommand<FolderLoginCommand.Params, EmptyResult> {

    public FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        ((BaseMailboxContext) getMailboxContext()).addFolderLogin(getParams().id);
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        @Param(method = HttpMethod.POST)
        private final long id;
        @Param(method = HttpMethod.POST)
        private final String password;

        /**
         * The parameter type is the other FolderLoginCommand, written with its full name because
         * it shares this class's simple name; id and password are copied once, here.
         */
        public Params(MailboxContext mailboxContext, ru.pelraro.mailbox.FolderLoginCommand login) {
            super(mailboxContext);
            id = login.getFolderId();
            password = login.getPassword();
        }
    }
}
