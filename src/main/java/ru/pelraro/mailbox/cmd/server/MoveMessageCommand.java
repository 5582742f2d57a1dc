/*
 * Posts a set of message ids and a target folder id, and yields an EmptyResult once the reply is
 * accepted; the Params fields reach the request only through their Param annotations.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The server part of UpdateMailMessageMove: sends that messages went to another folder (out of
 * spam too). The offline sync (OfflineSyncCommand) sends it for the messages moved in the store.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "move"})
public class MoveMessageCommand extends MailboxServerCommand<MoveMessageCommand.Params, EmptyResult> {

    public MoveMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        // Success needs no data, so the reply text is never parsed.
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        /**
         * Sent as one "id" form parameter per element; null elements are skipped and a null array
         * sends none.
         */
        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] mIds;
        @Param(method = HttpMethod.POST)
        private final long folder;

        public Params(MailboxContext mailboxContext, long folder, String[] ids) {
            super(mailboxContext);
            this.folder = folder;
            mIds = ids;
        }
    }
}
