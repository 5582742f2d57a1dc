/*
 * Uploads a new avatar from a file path and, after the server accepts it, refreshes the cached
 * account data and removes the local file. The change command reports progress through the given
 * callback, and its result is inspected in onExecuteCommand to choose the follow-up commands. On
 * an auth-type failure it keeps any detailed error code so that callers can read it after the run.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RemoveAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

public class AvatarChangeCommand extends CompositeCommand {
    /**
     * Stays null unless the change command returned an AuthResult whose data is a DetailErrorCode.
     */
    private ChangeAvatarCommand.DetailErrorCode detailErrorCode;

    public AvatarChangeCommand(Context context, MailboxContext mailboxContext, String filePath, ProgressCallback<ChangeAvatarCommand.AvatarChangeResult> callback) {
        super(context, mailboxContext);
        addCommand(new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mailboxContext, filePath), callback));
    }

    public ChangeAvatarCommand.DetailErrorCode getDetailErrorCode() {
        return detailErrorCode;
    }

    private void setDetailErrorCode(ChangeAvatarCommand.DetailErrorCode detailErrorCode) {
        this.detailErrorCode = detailErrorCode;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T res = super.onExecuteCommand(cmd);
        if (cmd instanceof ChangeAvatarCommand && res != null) {
            // On success, a login command with avatar-cache params for the current profile's login
            // is queued first, then removal of the uploaded file path.
            if (ServerCommandBase.statusOK(res)) {
                addCommand(new AccountLoginCommand(mContext, new AccountLoginCommand.AvatarCacheParams(getMailboxContext().getProfile().getLogin())));
                addCommand(new RemoveAvatarCommand(((ChangeAvatarCommand) cmd).getParams().getFilePath()));
            } else if (res instanceof CommandResult.AuthResult) {
                Object obj = ((CommandResult.AuthResult) res).getData();
                if(obj instanceof ChangeAvatarCommand.DetailErrorCode) {
                    setDetailErrorCode((ChangeAvatarCommand.DetailErrorCode) obj);
                }
            }
        }
        return res;
    }
}
