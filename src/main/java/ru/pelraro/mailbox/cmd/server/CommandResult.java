/*
 * Each outcome is a subclass, and callers tell outcomes apart by testing the class.
 * ServerErrorResponse extends ErrorResult, so a test for ErrorResult also matches a server error
 * text. The other kinds extend CommandResult directly.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * What a command ended with: the subclass tells success from each kind of failure, and getData()
 * carries what goes with it (the reply, the error text, the exception).
 */
public class CommandResult<T> {

    /**
     * Null for the no-argument constructors and for the kinds that take no data.
     */
    private final T mData;

    public CommandResult() {
        this(null);
    }

    public CommandResult(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    /**
     * Success, with the reply's data if any.
     */
    public static class FilterResponse<T> extends CommandResult<T> {

        public FilterResponse() {
        }

        public FilterResponse(T data) {
            super(data);
        }
    }

    /**
     * The request failed; the data is the exception or the reason the server gave.
     */
    public static class AuthResult<T> extends CommandResult<T> {

        public AuthResult() {
        }

        public AuthResult(T data) {
            super(data);
        }
    }

    /**
     * The account must sign in again or prove itself (e.g. with a captcha).
     */
    public static class AccessDeniedResult<T> extends CommandResult<T> {

        public AccessDeniedResult(T data) {
            super(data);
        }
    }

    /**
     * The server refused the request for good, so asking again does not help.
     */
    public static class ErrorResult<T> extends CommandResult<T> {

        public ErrorResult(T data) {
            super(data);
        }
    }

    /**
     * The server reported an error text.
     */
    public static class ServerErrorResponse<T> extends ErrorResult<T> {

        public ServerErrorResponse(T data) {
            super(data);
        }
    }

    /**
     * The kinds from here on carry no data, so getData gives null. AttachRequestCommand returns
     * NotFoundResult for HTTP 404.
     */
    public static class NotFoundResult<T> extends CommandResult<T> {
    }

    public static class FolderNotFoundResult<T> extends CommandResult<T> {
    }

    public static class RetryResult<T> extends CommandResult<T> {
    }

    public static class TimeoutResult<T> extends CommandResult<T> {
    }

    /**
     * The data tells where the server redirects to.
     */
    public static class RedirectResponse<T> extends CommandResult<T> {

        public RedirectResponse(T data) {
            super(data);
        }
    }

    public static class CancelledResult<T> extends CommandResult<T> {
    }

    /**
     * The command has not run (yet).
     */
    public static class PendingResult<T> extends CommandResult<T> {
    }
}
