/*
 * Reads the stored filters of one account by its name, set through setAccountName. SQL errors are
 * printed and give an empty list, the same as an account without filters.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The stored filters of one account, as RefreshFiltersCommand last stored them.
 */
public class FiltersCache {

    private final Context mContext;
    private String mAccountName;

    public FiltersCache(Context context) {
        mContext = context;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public List<Filter> getAll() {
        try {
            // The account name is read at query time, so setAccountName must come before getAll to
            // get that account's filters.
            return MailContentProvider.getFilterDao(mContext).queryBuilder()
                    .where().eq("account", new SelectArg(mAccountName)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
