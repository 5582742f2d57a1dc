/*
 * Sends the message uid as the "uid" parameter. It then indexes the files in the reply's "body"
 * array by name, each as a new AttachLink. Next it walks the links from Params in their order,
 * swapping in the loaded link whose name equals the link's full name. The result therefore has
 * exactly as many links as were passed, in the same order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for the files of a message's link group, which give its download links their file ids and
 * addresses. The links keep their order; one the server does not list stays as it was.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "links"})
public class AttachLinkLoadCommand extends MailboxServerCommand<AttachLinkLoadCommand.Params, AttachLinkLoadCommand.AttachLinkLoadResult> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AttachLinkLoadResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray files = new JSONObject(response.getResponseString()).getJSONArray("body");
            // Keyed by the file's "name". If two files share a name, the later one in the array
            // replaces the earlier.
            Map<String, AttachLink> loaded = new HashMap<String, AttachLink>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // Each file must have name, size, file_id and url. One missing field throws
                // JSONException, which fails the whole command, not just that link.
                loaded.put(file.getString("name"), new AttachLink(null, file.getString("name"), file.getLong("size"),
                        file.getString("file_id"), file.getString("url")));
            }
            List<AttachLink> links = new ArrayList<AttachLink>();
            for (AttachLink link : getParams().mLinks) {
                // The match is by exact full name. For example, a link "a.pdf" is replaced by the
                // file named "a.pdf", while a file named "A.pdf" leaves it as it was.
                links.add(loaded.containsKey(link.getFullName()) ? loaded.get(link.getFullName()) : link);
            }
            return new AttachLinkLoadResult(links);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        private final Collection<AttachLink> mLinks;
        @Param(name = "uid")
        private final String mUid;

        public Params(MailboxContext mailboxContext, Collection<AttachLink> links, String uid) {
            super(mailboxContext);
            mLinks = links;
            mUid = uid;
        }
    }

    public static class AttachLinkLoadResult {
        private final Collection<AttachLink> mLinks;

        public AttachLinkLoadResult(Collection<AttachLink> links) {
            mLinks = links;
        }

        public Collection<AttachLink> getLinks() {
            return mLinks;
        }
    }
}
