/*
 * Posts the filter as JSON in the "filter" form parameter and reads the new filter's id from the
 * reply's "body". Params turns FilterParameters into that JSON. The overridden processStatus lets
 * every status but 400 take the default reading. A 400 reply is parsed a second time so that its
 * "body" value becomes the AuthResult data. FilterResult carries the id back to the caller.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.auth.util.ParamNameValuePair;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Adds a filter to the account, sent as the JSON of Params.buildFilter(); the result tells the
 * filter's id. A filter the server refuses (status 400) gives an AuthResult with the server's
 * reason, "over_limit" when the account has all the filters it may have.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "filters", "add"})
public class AddFilterCommand extends MailboxServerCommand<AddFilterCommand.Params, AddFilterCommand.FilterResult> {

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<NameValuePair> getPostParams() {
        List<NameValuePair> params = super.getPostParams();
        // The base parameters are kept and the filter is appended as JSON text, for example
        // {"from":[...],"folder":...,"read":true}.
        params.add(new ParamNameValuePair("filter", getParams().buildFilter().toString()));
        return params;
    }

    @Override
    ResponseProcessor getResponseProcessor(Response response, Authorization.Authenticator authorization, Delegate callback) {
        return new ApiResponseProcessor(response, callback) {
            @Override
            CommandResult<?> processStatus(int status) {
                // Only 400 is read as the server refusing the filter; every other status keeps the
                // processing ApiResponseProcessor gives it.
                if (status != 400) {
                    return super.processStatus(status);
                }
                try {
                    // The "body" value is passed on as the reply holds it, whatever its JSON type.
                    // A reply that is not JSON, or has no "body", gives an AuthResult whose data
                    // is the JSONException instead.
                    return new CommandResult.AuthResult<>(new JSONObject(getResponse().getResponseString()).get("body"));
                } catch (JSONException e) {
                    return new CommandResult.AuthResult<>(e);
                }
            }
        };
    }

    @Override
    protected FilterResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getResponseString()).getJSONObject("body");
            // isNull is true both for a missing "id" and for a JSON null, so either case gives a
            // FilterResult with a null id rather than an exception.
            return new FilterResult(body.isNull("id") ? null : body.getString("id"));
        } catch (JSONException e) {
            // A reply that is not JSON or has no "body" object fails the command with
            // PostExecuteException.
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        private final FilterParameters mFilter;
        /**
         * Held only for getFilterId; buildFilter does not put it in the JSON.
         */
        private final String mFilterId;

        public Params(MailboxContext aMailboxContext, FilterParameters aMailFilter) {
            this(aMailboxContext, aMailFilter, null);
        }

        /**
         * filterId: the filter this one is (to edit it), or null.
         */
        public Params(MailboxContext aMailboxContext, FilterParameters aMailFilter, String filterId) {
            super(aMailboxContext);
            mFilter = aMailFilter;
            mFilterId = filterId;
        }

        public String getFilterId() {
            return mFilterId;
        }

        /**
         * The filter as the server takes it: {"from":[senders],"folder":id,"read":bool}.
         */
        protected JSONObject buildFilter() {
            JSONObject filter = new JSONObject();
            try {
                filter.put("from", new JSONArray(mFilter.getFrom()));
                filter.put("folder", mFilter.getFolderId());
                filter.put("read", mFilter.isRead());
            } catch (JSONException e) {
                // put fails only on values JSON cannot hold, such as a non-finite number. That
                // failure is rethrown unchecked, so callers of buildFilter need no checked
                // handling.
                throw new IllegalStateException(e);
            }
            return filter;
        }
    }

    // The id may be null when the reply's "id" was null or missing.
    public static class FilterResult {
        private final String mFilterId;

        public FilterResult(String filterId) {
            mFilterId = filterId;
        }

        public String getFilterId() {
            return mFilterId;
        }
    }
}
