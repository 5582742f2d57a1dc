/*
 * Sends offset and count as GET parameters, then lets the MailboxSearch add its own query terms,
 * and parses the reply's "body" into message headers plus the server's total count.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for one page of the account's mail matching a search (pages count from 1); the
 * server leaves out spam, the bin and locked folders. The headers are not stored here.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "search"})
public class SearchMailsRequestCommand extends MailboxServerCommand<SearchMailsRequestCommand.Params, SearchMailsRequestCommand.Result> {

    public SearchMailsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) {
        return getParams().mSearch.appendQueryParams(builder).build();
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            // A reply without "total" fails as a whole with PostExecuteException.
            return new Result(LoadMessageCommand.parseHeaders(body, getMailboxContext().getProfile().getLogin()), body.getInt("total"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        @Param
        private final int offset;
        @Param
        private final int count;
        /**
         * Not a Param field; it reaches the URL only through onPrepareUrl.
         */
        private final MailboxSearch mSearch;

        public Params(MailboxContext mailboxContext, int page, int count, MailboxSearch search) {
            super(mailboxContext);
            // Pages count from 1: page 3 with count 20 gives offset 40, and page 1 gives 0.
            this.offset = (page - 1) * count;
            this.count = count;
            mSearch = search;
        }

        @Override
        public boolean equals(Object o) {
            // Params for the same context, page, size and search are equal.
            return super.equals(o) && offset == ((Params) o).offset && count == ((Params) o).count
                    && mSearch.equals(((Params) o).mSearch);
        }

        @Override
        public int hashCode() {
            // Folds the same fields as equals, so equal params hash alike.
            return 31 * (31 * (31 * super.hashCode() + offset) + count) + mSearch.hashCode();
        }
    }

    public static class Result extends LoadMessageCommand.Result {
        public Result(List<MailMessage> messages, int totalCount) {
            super(messages, totalCount);
        }
    }
}
