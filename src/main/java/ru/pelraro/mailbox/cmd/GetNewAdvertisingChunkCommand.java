/*
 * Fetches a new advertising chunk and exposes it only when its settings allow foreground reload.
 * The steps chain through the execution hook: a successful native ad request queues an insert of
 * its content, and a successful insert queues a peek at stored advertising. The peeked content is
 * kept if its settings enable foreground reload.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RBPubNativeCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "GetNewAdvertisingChunkCmd", logLevel = Log.Level.D)
public class GetNewAdvertisingChunkCommand extends CommandBatch implements AdvertisingCommand {
    private static final Log LOG = Log.getLog(GetNewAdvertisingChunkCommand.class);

    private final Context context;

    private AdvertisingContent content;

    public GetNewAdvertisingChunkCommand(Context context) {
        this.context = context;
        addCommand(new RBPubNativeCommand(context));
    }

    @Override
    protected Object onExecute() {
        super.onExecute();
        // The batch has run all queued steps by this point. AuthResult signals that no usable
        // content was kept, and FilterResponse signals that it was.
        return getAdvertisingContent() == null ? new CommandResult.AuthResult() : new CommandResult.FilterResponse();
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof RBPubNativeCommand && result != null) {
            if (ServerCommandBase.statusOK(result)) {
                RBPubNativeCommand command = (RBPubNativeCommand) cmd;
                AdvertisingContent content = ((CommandResult.FilterResponse<AdvertisingContent>)result).getData();
                addCommand(new InsertPubNativeResultCommand(command.getContext(), content));
            }
        } else if (cmd instanceof InsertPubNativeResultCommand) {
            boolean isInserted = isSuccessful(result);
            if (isInserted) {
                addCommand(new PeekAdvertisingCommand(context));
            }
        } else if (cmd instanceof PeekAdvertisingCommand) {
            if (ServerCommandBase.statusOK(result)) {
                AdvertisingContent peekedContent = ((PeekAdvertisingCommand) cmd).getAdvertisingContent();
                // Content whose settings disable foreground reload is dropped, which leaves the
                // field null and makes the overall result an AuthResult.
                if (peekedContent.getSettings().isForegroundReloadEnabled()) {
                    content = peekedContent;
                }
            }
        }
        return result;
    }

    private <T> boolean isSuccessful(T result) {
        // Expects the insert's result to be an AsyncDbHandler.CommonResponse; any other type makes
        // the cast throw.
        return !((AsyncDbHandler.CommonResponse)result).isFailed();
    }

    @Override
    public AdvertisingContent getAdvertisingContent() {
        return content;
    }
}
