/*
 * Reports a set of mails as spam by sending one POST to the cgi-bin/spamabuse path under legacy
 * authorization. The id list and several fixed form fields come from the annotated fields of
 * Params, while onPrepareUrl adds three flags to the query string. onPostExecuteRequest hands the
 * response to buildResult, which here ignores it and returns a new SimpleResult. Params equality
 * and hashing combine the mailbox context holder with the contents of the id array.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.SimpleResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SpamAbuse")
@UrlPath(pathSegments = {"cgi-bin", "spamabuse"})
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class SpamAbuse extends ServerCommandAdapter {

    private static final Log log = Log.getLog(SpamAbuse.class);

    public SpamAbuse(Context context, Params param) {
        super(context, param);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Only these three flags go into the URL query; every annotated field of Params is sent as
        // a POST field instead.
        return builder.appendQueryParameter("ajax_call", String.valueOf(1)).appendQueryParameter("ajaxmode", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1)).build();
    }

    // Protected and non-final, so a subclass can read the response here; this version produces an
    // empty SimpleResult whatever the response holds.
    protected SimpleResult buildResult(Response response) throws PostExecuteException {
        return new SimpleResult();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return buildResult(response);
    }

    public static class Params extends MailboxContextHolder {
        @Param(method = HttpMethod.POST)
        private final String folder = String.valueOf(500002L);

        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] mMailIds;

        /**
         * These static constants are annotated like the instance fields, so they hold the same
         * form values for every request and are not set per call.
         */
        @Param(method = HttpMethod.POST, name = "spamabuse")
        private static final String SPAMABUSE = "1";

        @Param(method = HttpMethod.POST, name = "spam")
        private static final String SPAM = "1";

        @Param(method = HttpMethod.POST, name = "delorig")
        private static final String DELORIG = "N";

        @Param(method = HttpMethod.POST, name = "toblacklist")
        private static final String TOBLACKLIST = "";

        @Param(method = HttpMethod.POST, name = "confirm")
        private static final String CONFIRM = "on";

        /**
         * Called with no ids, varargs yields an empty array; passing null explicitly leaves
         * mMailIds null, which equals and hashCode both handle.
         */
        public Params(MailboxContext context, String... mailIds) {
            super(context);
            mMailIds = mailIds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            //noinspection RedundantIfStatement
            if (!Arrays.equals(mMailIds, params.mMailIds)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Arrays.hashCode matches Arrays.equals, keeping equal Params on equal hashes; a null
            // array adds 0.
            result = 31 * result + (mMailIds != null ? Arrays.hashCode(mMailIds) : 0);
            return result;
        }
    }
}
