/*
 * Retained at runtime and @Inherited, so a subclass of an annotated command has its parent's Api.
 * Each Api constant is itself the Authenticator and creates the ResponseProcessor that reads
 * replies of that API. Only the two constants below exist, one per reply convention.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API a command's session belongs to, which also tells how its replies report success and
 * refused sessions. A command without it gets the plain reading: HTTP 200 is success.
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorization {

    Api api();

    /**
     * Picks the processor that reads a reply of its API.
     */
    interface Authenticator {
        /**
         * Creates a processor for one reply and its delegate.
         */
        ResponseProcessor getResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate);
    }

    enum Api implements Authenticator {
        /**
         * api/v1: HTTP 200 with {"status","body"}.
         */
        TORNADO_MPOP {
            @Override
            public ResponseProcessor getResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate) {
                // The base api/v1 reading; commands that must see their own statuses override
                // getResponseProcessor with ApiResponseProcessor instead.
                return new TornadoResponseProcessor(response, delegate);
            }
        },
        /**
         * cgi-bin: HTTP 403 without a session.
         */
        LEGACY_MPOP {
            @Override
            public ResponseProcessor getResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate) {
                // The plain processor shared with commands that have no annotation, created with
                // its flag set to true.
                return new ServerCommandBase.PlainResponseProcessor(response, delegate, true);
            }
        }
    }
}
