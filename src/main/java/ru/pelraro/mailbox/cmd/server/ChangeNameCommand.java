/*
 * Sends the first and last name as POST form fields through the @Param fields of Params. The
 * request and the handling of the reply are those of UpdateUserDataCommand; only the path differs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sets the account's first and last name. The server answers with the profile, whose name is kept
 * as UpdateUserDataCommand keeps it.
 */
@UrlPath(pathSegments = {"api", "v1", "user", "name", "edit"})
public class ChangeNameCommand extends UpdateUserDataCommand {

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends MailboxContextHolder {
        /**
         * The name attributes are the server's form keys. Both fields are always sent together, so
         * the caller must pass both names even to change one.
         */
        @Param(method = HttpMethod.POST, name = "first_name")
        private final String mFirstName;
        @Param(method = HttpMethod.POST, name = "last_name")
        private final String mLastName;

        public Params(MailboxContext mailboxContext, String firstName, String lastName) {
            super(mailboxContext);
            mFirstName = firstName;
            mLastName = lastName;
        }
    }
}
