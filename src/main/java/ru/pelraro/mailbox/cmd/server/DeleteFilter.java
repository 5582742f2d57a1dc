/*
 * Posts the given filter ids to filters/delete and reports success with an empty result; nothing
 * in the reply is read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes filters of the account, each named by its id.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "filters", "delete"})
public class DeleteFilter extends MailboxServerCommand<DeleteFilter.Params, EmptyResult> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        // The reply body is ignored; reaching this point is the only success signal.
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        /**
         * As a COLLECTION param every array element goes out under the name id. Called with no
         * arguments, the varargs array is empty, not null.
         */
        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] filterNames;

        public Params(MailboxContext mailboxContext, String... filterNames) {
            super(mailboxContext);
            this.filterNames = filterNames;
        }
    }
}
