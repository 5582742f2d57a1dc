/*
 * A validator returns a Result holding either nothing or a string resource id plus format
 * arguments; the text is resolved against a Context only when asked for.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

/**
 * Checks what the user entered before it is sent.
 */
public interface UserDataValidator<T> {

    Result validate(T data);

    /**
     * Passed, or failed with a message for the user.
     */
    class Result {

        /**
         * Zero marks success, so a failure needs a non-zero resource id; error(0, ...) would read
         * as passed.
         */
        private final int errorRes;
        private final Object[] args;

        private Result(int errorRes, Object... args) {
            this.errorRes = errorRes;
            this.args = args;
        }

        public static Result ok() {
            return new Result(0);
        }

        /**
         * A failure told by a string resource, formatted with args.
         */
        public static Result error(int errorRes, Object... args) {
            return new Result(errorRes, args);
        }

        public boolean isError() {
            return errorRes != 0;
        }

        public String getErrorMessage(Context context) {
            // Null when passed; otherwise the resource is formatted with args, as
            // Context.getString(int, Object...) does.
            return isError() ? context.getString(errorRes, args) : null;
        }
    }
}
