/*
 * Synchronises stored advertising tracking URLs by letting each finished command decide what to
 * queue next. The batch starts with a query for all tracking URLs, and every URL it returns gets
 * its own tracking request. Each tracking result then queues one follow-up for that URL: a
 * post-redirect command, a confirmation, or an attempt-count increment. The context given to the
 * constructor is kept and reused for every follow-up command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.PostRedirectAdvertisingCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.TrackAdvertisingUrlCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SyncAdvertisingCmd")
public class AdvertisingSyncCommand extends CommandBatch {

    private static final Log log = Log.getLog(AdvertisingSyncCommand.class);
    private final Context context;

    public AdvertisingSyncCommand(Context context) {
        this.context = context;
        addCommand(createInitialCommand(context));
    }

    protected MailCommand createInitialCommand(Context context) {
        return new SelectAllTrackingUrlsCommand(context, null);
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // A null result, or a response whose list is null, queues nothing, so the batch simply
        // ends after the query.
        if (cmd instanceof SelectAllTrackingUrlsCommand && result != null) {
            List<AdvertisingUrl> urls;
            AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> response =
                    (AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>) result;
            if (response.getList() != null) {
                urls = response.getList();
            } else {
                urls = Collections.emptyList();
            }
            for (AdvertisingUrl url : urls) {
                TrackAdvertisingUrlCommand.Params params = new TrackAdvertisingUrlCommand.Params(null, url);
                // One tracking command per URL, each carrying a null mailbox context and the URL
                // itself.
                addCommandAtFront(new TrackAdvertisingUrlCommand(context, params));
            }
        } else if (cmd instanceof TrackAdvertisingUrlCommand && result != null) {
            // The URL is read before the status is checked because the confirm and increment
            // branches need its attempt count.
            AdvertisingUrl url = extractUrl(result);
            if (ServerCommandBase.statusRedirect(result)) {
                CommandResult.RedirectResponse response = (CommandResult.RedirectResponse) result;
                // The redirect branch takes the URL and redirect target from the response data
                // rather than from the url local.
                AdvertisingUrl urlCopy = ((TrackAdvertisingUrlCommand.TrackingResult) response.getData()).getUrl();
                String openUrl = ((TrackAdvertisingUrlCommand.TrackingResult) response.getData()).getRedirectUrl();
                PostRedirectAdvertisingCommand.Params params = new PostRedirectAdvertisingCommand.Params(null, urlCopy, openUrl);
                addCommandAtFront(new PostRedirectAdvertisingCommand(context, params));
            } else if (ServerCommandBase.statusOK(result) || url.getAttemptCount() >= 4) {
                addCommandAtFront(new ConfirmAdvertisingUrlCommand(context, url));
            } else if (!ServerCommandBase.statusOK(result)) {
                // Reached only for a non-OK status with attemptCount below 4, so the stored count
                // grows until the previous branch takes over.
                addCommandAtFront(new IncrementAdvertisingUrlAttemptCountCommand(context, url));
            }
        }
        return result;
    }

    private <T> AdvertisingUrl extractUrl(T result) {
        return ((TrackAdvertisingUrlCommand.TrackingResult) ((CommandResult) result).getData()).getUrl();
    }
}
