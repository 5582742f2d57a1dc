/*
 * Runs a batch holding one InsertAdvertisingUrlCommand and turns its outcome into a result object.
 * The count from the insert's CommonResponse is captured as that command runs, and onExecute
 * checks it once the batch finishes.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "InsertAdvertisingStatCmd")
public class InsertAdvertisingStatCommand extends CommandBatch {

	private int count;

	public InsertAdvertisingStatCommand(Context context, Collection<AdvertisingUrl> trackingUrls) {
		addCommand(createInsertCommand(context, trackingUrls));
	}

	@Override
	protected Object onExecute() {
		super.onExecute();
		// A positive count gives FilterResponse and zero gives AuthResult; count stays 0 when the
		// insert returned null, so that case also yields AuthResult.
		return count > 0 ? new CommandResult.FilterResponse<>() : new CommandResult.AuthResult<>();
	}

	protected InsertAdvertisingUrlCommand createInsertCommand(Context context, Collection<AdvertisingUrl> trackingUrls) {
		return new InsertAdvertisingUrlCommand(context, trackingUrls);
	}

	@Override
	protected <T> T onExecuteCommand(MailCommand<?, T> command) {
		T result = super.onExecuteCommand(command);
		// Only the insert command's result is read, and it is cast to CommonResponse because that
		// command's request returns one.
		if (command instanceof InsertAdvertisingUrlCommand) {
			if (result != null) {
				count = ((CommonResponse) result).getCount();
			}
		}
		return result;
	}
}
