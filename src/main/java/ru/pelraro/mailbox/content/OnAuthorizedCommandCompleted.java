/*
 * Checks each finished command for an access-denied result and forwards it to the error delegate
 * held by the requester's holder.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Listens to a command run for an account: when the server refused the account's session, the
 * requester's delegate is asked to sign the account in again, unless the account was removed
 * meanwhile.
 */
public class OnAuthorizedCommandCompleted implements AsyncCommandRunner.CommandCallback {

    private final AccessCallBackHolder mCallBackHolder;
    private final String mAccountName;
    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder callBackHolder, String accountName, CommonDataManager dataManager) {
        mCallBackHolder = callBackHolder;
        mAccountName = accountName;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(MailCommand mailCommand) {
        // Cancelled commands are ignored. The holder and its delegate may be null. A null from
        // getAccount means the account is gone, so nobody is asked to sign it in.
        if (!mailCommand.isCancelled() && mailCommand.getResult() instanceof CommandResult.AccessDeniedResult
                && mCallBackHolder != null && mCallBackHolder.getErrorDelegate() != null
                && mDataManager.getAccount(mAccountName) != null) {
            // Passes the holder's callback along, so the delegate can later tell the requester
            // whether sign-in worked.
            mCallBackHolder.getErrorDelegate().onAuthAccessDenied(mAccountName, mCallBackHolder.getAccessCallBack());
        }
    }
}
