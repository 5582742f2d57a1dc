/*
 * Sends the typed text as q to suggest/labels and turns the reply's body array into LabelItems
 * with text and count, kept in the order the server sent them. The parsing is a public static
 * method, so any reply of the same shape can be read with it. Params compare and hash by mailbox
 * context and query text, so two requests for the same text are equal params.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.LabelItem;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for the subjects of the account's mail that hold the given text, with how many mails bear
 * each, most frequent first.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "suggest", "labels"})
public class GetSuggestionsRequestCommand extends MailboxServerCommand<GetSuggestionsRequestCommand.Params, GetSuggestionsRequestCommand.Result> {

    public GetSuggestionsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        // The parsed list is passed on as is, without copying.
        return new Result(parseLabels(response));
    }

    /**
     * The labels of a reply of api/v1/suggest/labels.
     */
    public static List<LabelItem> parseLabels(Response response) throws PostExecuteException {
        try {
            JSONArray body = new JSONObject(response.getResponseString()).getJSONArray("body");
            List<LabelItem> labels = new ArrayList<LabelItem>();
            // Each entry needs text and an integer count; one missing field fails the whole list
            // with PostExecuteException instead of dropping that entry.
            for (int i = 0; i < body.length(); i++) {
                LabelItem label = new LabelItem();
                label.setText(body.getJSONObject(i).getString("text"));
                label.setCount(body.getJSONObject(i).getInt("count"));
                labels.add(label);
            }
            return labels;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        @Param
        private final String q;

        public Params(MailboxContext mailboxContext, String label) {
            super(mailboxContext);
            q = label;
        }

        @Override
        public boolean equals(Object o) {
            // The cast is reached only after super.equals holds. String.valueOf turns a null q
            // into the string "null", so two null queries compare equal without a
            // NullPointerException.
            return super.equals(o) && String.valueOf(q).equals(String.valueOf(((Params) o).q));
        }

        @Override
        public int hashCode() {
            // Hashes q the way equals compares it, so equal params share a hash; e.g. q "ab" adds
            // "ab".hashCode(), which is 3105, to 31 times the base hash.
            return 31 * super.hashCode() + String.valueOf(q).hashCode();
        }
    }

    public static class Result {
        private final List<LabelItem> mSuggestions;

        public Result(List<LabelItem> suggestions) {
            mSuggestions = suggestions;
        }

        public List<LabelItem> getSuggestions() {
            return mSuggestions;
        }
    }
}
