/*
 * Base for objects that turn one server response into a CommandResult. Each holds the response and
 * the delegate whose callbacks a subclass calls to build that result.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ResponseProcessor {
    private final ServerCommandBase.Response response;
    private final ServerCommandBase.Delegate delegate;

    ResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate) {
        this.response = response;
        this.delegate = delegate;
    }

    protected ServerCommandBase.Response getResponse() {
        return response;
    }

    protected ServerCommandBase.Delegate getDelegate() {
        return delegate;
    }

    abstract CommandResult<?> process();
}
