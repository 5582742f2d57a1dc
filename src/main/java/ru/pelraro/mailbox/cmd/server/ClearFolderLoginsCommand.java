/*
 * Sends a request that carries only the mailbox context. Success gives an EmptyResult, because the
 * reply body is never read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Locks again, for the account's session, every folder whose password was entered.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "folders", "logins", "clear"})
public class ClearFolderLoginsCommand extends MailboxServerCommand<MailboxContextHolder, EmptyResult> {

    public ClearFolderLoginsCommand(Context context, MailboxContextHolder params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }
}
