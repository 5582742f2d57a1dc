/*
 * Queries the suggest-labels path with an empty query and parses the reply with the same parser
 * GetSuggestionsRequestCommand uses for labels.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import ru.pelraro.fragments.mailbox.LabelItem;
import ru.pelraro.mailbox.cmd.server.Authorization;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.MailboxServerCommand;
import ru.pelraro.mailbox.cmd.server.UrlPath;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The labels request of a mailbox sync: the subjects of the account's mail with their counts, most
 * frequent first. With notifyAuthFailure a refused session marks the account unauthorized.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "suggest", "labels"})
public class LoadLabelsCommand extends MailboxServerCommand<MailboxContextHolder, List<LabelItem>> {

    public LoadLabelsCommand(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, new MailboxContextHolder(mailboxContext));
        // The flag is fixed at construction for the whole request.
        setNotifyAuthFailure(notifyAuthFailure);
    }

    /**
     * An empty query matches every subject.
     */
    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) {
        // appendQueryParameter with an empty value still adds q with no value, so the parameter is
        // present rather than absent.
        return builder.appendQueryParameter("q", "").build();
    }

    @Override
    protected List<LabelItem> onPostExecuteRequest(Response response) throws PostExecuteException {
        // Delegating keeps both label sources on one response format.
        return GetSuggestionsRequestCommand.parseLabels(response);
    }
}
