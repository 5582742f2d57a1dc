/*
 * Loads one Filter row, matched by account login and id, through AsyncDbHandler and hands it to a
 * callback held only weakly, so the loader does not keep the callback alive. requestFilter starts
 * a custom request tagged TOKEN_FILTER; onCustomRequestComplete matches that token and shows a
 * toast when no filter came back, or calls onFilterLoaded if the callback still exists.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;

public class FilterLoader extends AsyncDbHandler {

	private static final int TOKEN_FILTER = 100;

	private final WeakReference<FilterCallback> mCallbackRef;
	private final Context mContext;

	public FilterLoader(Context context, FilterCallback filterCallback) {
		mContext = context;
		mCallbackRef = new WeakReference<FilterCallback>(filterCallback);
	}

	public void requestFilter(final String filterId, final String login) {
		startCustomRequest(MailContentProvider.getFilterDao(mContext), new CustomRequest<Filter, Integer>() {

			@Override
			public CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) {
				CommonResponse<Filter, Integer> response = null;
				try {
					QueryBuilder<Filter, Integer> qb = dao.queryBuilder();
					// Both the account and the id must match; filterId is compared as a string.
					qb.where().eq("account", login).and().eq("_id", filterId);
					List<Filter> filters = qb.query();
					if (filters != null && filters.size() > 0) {
						// Only the first match is returned; no match or an SQL error yields a null
						// response.
						return new CommonResponse<>(filters.get(0));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return response;
			}
		}, TOKEN_FILTER, null);
	}

	@Override
	protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> response) {
		switch (token) {
		case TOKEN_FILTER:
			Filter filter = (Filter) response.getObj();
			if (filter == null) {
				Toast.makeText(mContext, mContext.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
			} else {
				final FilterCallback callback = mCallbackRef.get();
				if (callback != null) {
					callback.onFilterLoaded(filter);
				}
			}
		default:
			break;
		}
	}

	public static interface FilterCallback {
		public void onFilterLoaded(Filter filter);
	}

}
