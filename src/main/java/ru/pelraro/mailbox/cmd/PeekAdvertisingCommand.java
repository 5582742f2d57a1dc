/*
 * Runs one select of stored content and keeps the first row it returns; the batch result is then
 * chosen by whether a row was found.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored in-mail ads. Gives FilterResponse when there are some, AuthResult otherwise.
 */
public class PeekAdvertisingCommand extends CommandBatch implements AdvertisingCommand {

    private AdvertisingContent mContent;

    public PeekAdvertisingCommand(Context context) {
        addCommand(new SelectAdsContentCommand(context));
    }

    @Override
    protected Object onExecute() {
        // The batch runs its sub-command here, which fills mContent through onExecuteCommand
        // before the result below is chosen.
        super.onExecute();
        return mContent == null ? new CommandResult.AuthResult() : new CommandResult.FilterResponse();
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A failed response, a response that is not a CommonResponse, or an empty list leaves
        // mContent as it was, which is null when nothing matched.
        if (result instanceof AsyncDbHandler.CommonResponse && !((AsyncDbHandler.CommonResponse) result).isFailed()) {
            List<?> list = ((AsyncDbHandler.CommonResponse) result).getList();
            if (list != null && !list.isEmpty()) {
                mContent = (AdvertisingContent) list.get(0);
            }
        }
        return result;
    }

    @Override
    public AdvertisingContent getAdvertisingContent() {
        return mContent;
    }
}
