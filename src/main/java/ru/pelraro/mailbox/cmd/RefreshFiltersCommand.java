/*
 * Runs as an authorized server request to the filters list path. In onPostExecuteRequest it parses
 * the JSON body array and rewrites the Filter rows for the profile's login. Any parse or database
 * failure is rethrown as PostExecuteException.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.cmd.server.Authorization;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.MailboxServerCommand;
import ru.pelraro.mailbox.cmd.server.UrlPath;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks for the account's filters and stores them in place of the stored ones.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "filters", "list"})
public class RefreshFiltersCommand extends MailboxServerCommand<MailboxContextHolder, EmptyResult> {

    public RefreshFiltersCommand(Context context, MailboxContext mailboxContext) {
        super(context, new MailboxContextHolder(mailboxContext));
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) throws PostExecuteException {
        final String login = getMailboxContext().getProfile().getLogin();
        final Dao<Filter, Integer> dao = MailContentProvider.getFilterDao(mContext);
        try {
            // The array is parsed before the batch opens, so a malformed response fails without
            // touching the stored filters.
            final JSONArray filters = new JSONObject(response.getResponseString()).getJSONArray("body");
            // The deletes and inserts go through one callBatchTasks call; an exception inside it
            // reaches the catch below.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Filter old : dao.queryBuilder().where().eq("account", new SelectArg(login)).query()) {
                        // The filter's conditions in its foreign collection are cleared before the
                        // filter row is deleted, so no FilterCondition rows are left for a removed
                        // filter.
                        old.getFrom().clear();
                        dao.delete(old);
                    }
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject json = filters.getJSONObject(i);
                        // read is optional and defaults to false; id, folder and from are
                        // required, and a missing one throws and fails the whole refresh.
                        Filter filter = new Filter(json.getString("id"), login, json.getLong("folder"), json.optBoolean("read"));
                        dao.create(filter);
                        // The filter is created first so it has a row to link to. The empty
                        // collection is then attached by the field name mFrom, so the adds below
                        // insert FilterCondition rows.
                        dao.assignEmptyForeignCollection(filter, "mFrom");
                        JSONArray from = json.getJSONArray("from");
                        for (int j = 0; j < from.length(); j++) {
                            filter.getFrom().add(new FilterCondition(filter, from.getString(j)));
                        }
                    }
                    return null;
                }
            });
            return new EmptyResult();
        } catch (Exception e) {
            throw new PostExecuteException(e);
        }
    }
}
