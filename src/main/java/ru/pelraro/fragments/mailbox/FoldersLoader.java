/*
 * Queries the folders of one account, sorted by their index column in ascending order, and passes
 * the list to a callback held only weakly. loadFolders builds the query and hands it to a new
 * inner handler, whose onQueryComplete checks for TOKEN_FOLDERS and drops the result when the
 * callback has been garbage collected.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FoldersLoader extends AsyncDbHandler {

	private static final int TOKEN_FOLDERS = 101;

	private final Context mContext;
	private final WeakReference<FoldersCallback> callbackRef;

	public FoldersLoader(Context context, FoldersCallback callback) {
		mContext = context;
		callbackRef = new WeakReference<FoldersLoader.FoldersCallback>(callback);
	}

	public void loadFolders(String login) {
		Dao<MailBoxFolder,Integer> dao = MailContentProvider.getFoldersDao(mContext);
		QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
		FoldersQueryHandler handler = new FoldersQueryHandler();
		Where<MailBoxFolder, Integer> where = queryBuilder.where();
		// If eq throws, the error is only printed and the query still runs without the account
		// condition.
		try {
			where.eq("account", login);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		queryBuilder.orderBy("index", true);
		handler.startQuery(dao, queryBuilder, TOKEN_FOLDERS, null);
	}

	private class FoldersQueryHandler extends AsyncDbHandler {
		@Override
		protected void onQueryComplete(int token, Object cookie, List<?> results) {
			switch (token) {
			case TOKEN_FOLDERS: {
				final FoldersCallback callback = callbackRef.get();
				if (callback != null) {
					// The raw results are cast to folders without a check, relying on the folders
					// DAO used for the query.
					callback.onFoldersLoaded((List<MailBoxFolder>) results);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	public static interface FoldersCallback {
		public void onFoldersLoaded(List<MailBoxFolder> folders);
	}

}
