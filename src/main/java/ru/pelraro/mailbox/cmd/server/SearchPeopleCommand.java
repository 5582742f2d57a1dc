/*
 * Sends the ids of the chosen folders as repeated GET parameters and turns the reply's "body"
 * array into SearchSuggestion objects, keeping the server's order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Asks for the people the account's mail in the given folders is from or to, most frequent first;
 * the server leaves out the account itself and locked folders.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "suggest", "people"})
public class SearchPeopleCommand extends MailboxServerCommand<SearchPeopleCommand.Params, SearchPeopleCommand.Result> {

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Each entry needs both "name" and "email"; one missing field fails the whole reply
            // with PostExecuteException, which the default delegate turns into an AuthResult.
            JSONArray body = new JSONObject(response.getResponseString()).getJSONArray("body");
            List<SearchSuggestion> suggestions = new ArrayList<SearchSuggestion>();
            for (int i = 0; i < body.length(); i++) {
                SearchSuggestion suggestion = new SearchSuggestion();
                suggestion.setName(body.getJSONObject(i).getString("name"));
                suggestion.setEmail(body.getJSONObject(i).getString("email"));
                suggestions.add(suggestion);
            }
            return new Result(suggestions);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        /**
         * GET by default: folders with ids 3 and 7 give folder=3&folder=7 in the query, and an
         * empty list adds none.
         */
        @Param(name = "folder", type = Param.Type.COLLECTION)
        private final List<Long> mFolderIds = new ArrayList<Long>();

        public Params(MailboxContext mailboxContext, List<MailBoxFolder> folders) {
            // Only the ids are copied, in the given order, so later changes to the folder objects
            // do not reach the request.
            super(mailboxContext);
            for (MailBoxFolder folder : folders) {
                mFolderIds.add(folder.getId());
            }
        }

        @Override
        public boolean equals(Object o) {
            // List equality depends on order, so the same folders in another order make unequal
            // params.
            return super.equals(o) && mFolderIds.equals(((Params) o).mFolderIds);
        }

        @Override
        public int hashCode() {
            // Combines the context hash with the hash of the id list, matching equals.
            return 31 * super.hashCode() + mFolderIds.hashCode();
        }
    }

    public static class Result {
        private final List<SearchSuggestion> mSuggestions;

        public Result(List<SearchSuggestion> suggestions) {
            mSuggestions = suggestions;
        }

        public List<SearchSuggestion> getSuggestions() {
            return mSuggestions;
        }
    }
}
