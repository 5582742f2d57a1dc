/*
 * Replaces TornadoResponseProcessor's process with a two-step reading. A reply that is not HTTP
 * 200 goes straight to the delegate's onError. Otherwise the body is read, the delegate's
 * transformResponse turns it into the status text, and the parsed number goes to processStatus.
 * Subclasses override processStatus to handle their own statuses and call super for the rest, as
 * AddFilterCommand does for 400.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.util.log.Log;

/**
 * Reads an api reply like TornadoResponseProcessor, handing its status to processStatus so that
 * a command can tell its own error statuses apart.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "ApiResponseProcessor")
public class ApiResponseProcessor extends TornadoResponseProcessor {

    private static final Log LOG = Log.getLog(ApiResponseProcessor.class);

    ApiResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate) {
        super(response, delegate);
    }

    @Override
    CommandResult<?> process() {
        if (getResponse().getResponseCode() != 200) {
            return getDelegate().onError(getResponse());
        }
        // The body is read before transformResponse, because getResponseString has the text only
        // after this.
        getResponse().readResponse();
        // transformResponse must give an integer string. For example, "400" becomes 400; any other
        // text throws NumberFormatException from here.
        return processStatus(Integer.parseInt(getDelegate().transformResponse(getResponse().getResponseString())));
    }

    /**
     * The default reading of the status (success, folder or session refused, error).
     */
    CommandResult<?> processStatus(int status) {
        // The status argument is not used here; the parent's process does the whole default
        // reading itself.
        return super.process();
    }

    /**
     * An error the user is told of: the data is the text's string resource; the code is logged.
     */
    CommandResult<?> createError(String code, int messageRes) {
        // Only the code goes to the log; the user sees the text resource.
        LOG.info("request refused: " + code);
        return new CommandResult.ErrorResult<>(messageRes);
    }
}
