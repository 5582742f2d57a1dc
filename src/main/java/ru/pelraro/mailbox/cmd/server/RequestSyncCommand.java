/*
 * Asks Android's ContentResolver to request a sync for the account and authority held in its
 * parameters. It returns an empty filter response right after making the request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.MailCommand;

public class RequestSyncCommand extends MailCommand {

    public RequestSyncCommand(SyncParameters params) {
        super(params);
    }

    protected CommandResult<?> executeSync() {
        // getParams is cast to SyncParameters on every access, so constructing this command with
        // any other parameter type fails with ClassCastException here.
        ContentResolver.requestSync(((SyncParameters) getParams()).account, ((SyncParameters) getParams()).authority,
                ((SyncParameters) getParams()).extras);
        return new CommandResult.FilterResponse<>();
    }

    @Override
    protected Object onExecute() {
        return executeSync();
    }

    /**
     * Holds the account, authority and extras bundle that requestSync takes, fixed at
     * construction.
     */
    public static class SyncParameters {

        private final Account account;
        private final String authority;
        private final Bundle extras;

        public SyncParameters(Account account, String authority, Bundle extras) {
            this.account = account;
            this.authority = authority;
            this.extras = extras;
        }

    }

}
