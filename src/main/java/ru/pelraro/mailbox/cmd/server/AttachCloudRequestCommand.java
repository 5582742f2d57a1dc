/*
 * Fetches a cloud-stored attachment in stages run by a command group. First it resolves the
 * attachment's download URL, and only after that succeeds does it queue a request chain against
 * that URL and a download into a local file. The constructor queues just the URL lookup and
 * prepares request params that carry a referer. onExecuteCommand reacts to each finished child,
 * adds the follow-up commands and takes the request chain's outcome as the group's result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.File;
import java.io.UnsupportedEncodingException;

import ru.pelraro.PreferenceHostProvider;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachUriBuilder;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.attach.AttachDownloadCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachCloudRequestCommand extends CommandGroup<AttachRequestCommand> {

    private final ProgressCallback<AttachRequestCommand.Progress> callback;
    private final AttachRequestCommand.Params params;
    /**
     * Destination path and cache file for the download step, which is queued only after the URL
     * lookup succeeds.
     */
    private final String filepath;
    private final File cacheFile;

    public AttachCloudRequestCommand(Context context, MailboxContext mailboxContext, AttachCloud attachCloud, String folderId, String messageId, ProgressCallback<AttachRequestCommand.Progress> callback, String filepath, File cacheFile) {
        super(context, mailboxContext);
        this.filepath = filepath;
        this.cacheFile = cacheFile;
        // Only the URL lookup is queued up front, because the request and the download both depend
        // on its result; they are added in onExecuteCommand.
        addCommand(new GetCloudAttachUrlCommand(context, new GetCloudAttachUrlCommand.Params(mailboxContext, attachCloud)));
        // Base params carrying the referer; onExecuteCommand later combines them with a URI
        // builder made from the resolved URL.
        params = new AttachRequestCommand.Params(mailboxContext, attachCloud, folderId, messageId, buildCloudReferer(mContext, attachCloud));
        this.callback = callback;
    }

    /**
     * The referer is a preference-backed base URI with "public" appended and the attachment's own
     * URI parts added; if that building throws, an empty string is returned instead of null.
     */
    public static String buildCloudReferer(Context context, AttachCloud attachCloud) {
        String referer = "";
        try {
            Uri.Builder builder = new PreferenceHostProvider(context, "cloud_referer", R.string.cloud_referer_default_scheme, R.string.cloud_referer_default_host).buildBaseUri();
            builder.appendPath("public");
            referer = attachCloud.buildUri(builder).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return referer;
    }


    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only a successful URL lookup triggers the follow-ups; after a failed lookup nothing more
        // is queued and no result is set here.
        if (command instanceof GetCloudAttachUrlCommand && ServerCommandBase.statusOK(result)) {
            // A successful lookup result is cast to a FilterResponse wrapping the URL result, so
            // any other result type would fail this cast.
            final GetCloudAttachUrlCommand.Result urlResult = (GetCloudAttachUrlCommand.Result) ((CommandResult.FilterResponse) result).getData();
            // The scheme, authority and path come from the resolved URL and replace any already in
            // the passed builder; the cloud attachment then adds its own parts to that base.
            AttachUriBuilder uriBuilder = new AttachUriBuilder() {
                @Override
                public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
                    Uri uri = Uri.parse(urlResult.getUrl());
                    builder.scheme(uri.getScheme());
                    builder.encodedAuthority(uri.getEncodedAuthority());
                    builder.path(uri.getPath());
                    return urlResult.getCloud().buildUri(builder);
                }
            };
            // The request chain is queued before the download, and the download fetches by the
            // attachment's full name into the given path and cache file.
            addCommand(new AttachRequestChainCommand(mContext, new AttachRequestCommand.Params(params, uriBuilder), callback));
            addCommand(new AttachDownloadCommand(new AttachDownloadCommand.AttachDownloadParams(urlResult.getCloud().getFullName(), filepath, cacheFile)));
        } else if (command instanceof AttachRequestChainCommand) {
            // The group's result comes from the request chain, not from the URL lookup or the
            // download.
            setResult(result);
        }
        return result;
    }
}
