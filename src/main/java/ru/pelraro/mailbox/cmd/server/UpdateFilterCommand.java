/*
 * Edits an existing mail filter by reusing AddFilterCommand's request and result handling while
 * targeting the api/v1/filters/edit path. Params passes both constructor forms to
 * AddFilterCommand.Params and extends the JSON filter it builds with an id entry. The response
 * processor wraps TornadoResponseProcessor, checking a body-level status on HTTP 200 first and
 * otherwise using the normal processing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(pathSegments = {"api", "v1", "filters", "edit"})
public class UpdateFilterCommand extends AddFilterCommand {

    public UpdateFilterCommand(Context context, Params param) {
        super(context, param);
    }

    @Override
    ResponseProcessor getResponseProcessor(Response response, Authorization.Authenticator authorization,
            ServerCommandBase.Delegate callback) {
        // The authorization argument is not passed on; only the response and the delegate reach
        // the processor.
        return new TornadoResponseProcessor(response, callback) {

            @Override
            CommandResult<?> process() {
                // An HTTP 200 can still carry status 400 in the body; that case is reported as an
                // AuthResult. The body must be read before transformResponse, and a non-numeric status
                // makes parseInt throw.
                if (getResponse().getResponseCode() == 200) {
                    getResponse().readResponse();
                    if (Integer.parseInt(getDelegate().transformResponse(getResponse().getResponseString())) == 400) {
                        return new CommandResult.AuthResult<>();
                    }
                }
                // Any other response code, or a 200 whose body status is not 400, falls through to
                // the standard processing.
                return super.process();
            }
        };
    }

    public static class Params extends AddFilterCommand.Params {

        public Params(MailboxContext aMailboxContext, FilterParameters aMailFilter) {
            super(aMailboxContext, aMailFilter);
        }

        public Params(MailboxContext aMailboxContext, FilterParameters aMailFilter, String filterId) {
            // Takes the id of the filter being edited; buildFilter later writes getFilterId() into
            // the JSON under the key id.
            super(aMailboxContext, aMailFilter, filterId);
        }

        @Override
        protected JSONObject buildFilter() {
            JSONObject filter = super.buildFilter();
            try {
                // Adds the id to the object built by the superclass; if put throws JSONException,
                // the filter is returned without the id.
                filter.put("id", getFilterId());
            } catch (JSONException e) {

            }
            return filter;
        }
    }

}
