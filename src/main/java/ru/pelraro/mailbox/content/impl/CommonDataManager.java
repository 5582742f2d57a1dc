/*
 * Holds the current account and folder as a BaseMailboxContext, reads accounts, folders, headers
 * and filters from the local store through ORMLite DAOs, and runs commands through
 * AsyncCommandRunner. Changes reach the UI two ways: context listeners hear of a new account or
 * folder, and resource observers hear of store content by a content type that
 * notifyResourceChanged derives from a uri. A composite command the server accepted tells the
 * folder observers. Synced folder counts are written to the account's user data and summed across
 * accounts for the widget counter.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandResultListener;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.SaveProfileCommand;
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * The data manager's base: the current account and folder, the accounts and what is stored of
 * them, the observers of the stored content and the running of requests. Keeps each account's
 * unread count in the account's user data ("unread_count"), where the notifications read it.
 */
public abstract class CommonDataManager implements DataManager {

    private final Application mContext;
    private BaseMailboxContext mMailboxContext;
    private final Cache mCache;
    /**
     * Both lists are copy-on-write, so iteration runs over a snapshot and a listener may add or
     * remove itself while being told, without a ConcurrentModificationException.
     */
    private final List<ResourceObserver> mObservers = new CopyOnWriteArrayList<ResourceObserver>();
    private final List<ContextChangedListener> mContextListeners = new CopyOnWriteArrayList<ContextChangedListener>();

    /**
     * Starts on the stored profile of the login, or on the first account when there is none.
     */
    protected CommonDataManager(Application context, String login) throws SQLException {
        // mContext must be set before new Cache(), because Cache's field initializer builds its
        // FiltersCache from mContext, which would otherwise still be null.
        mContext = context;
        mCache = new Cache();
        // Without a login no query runs, and a login with no stored profile falls back just like a
        // null one. Example: no login and sorted accounts A, B start on A; with no accounts at all
        // the profile stays null.
        MailboxProfile profile = login == null ? null : MailContentProvider.getAccountDao(context).queryForId(login);
        List<MailboxProfile> accounts = getAccounts();
        if (profile == null && !accounts.isEmpty()) {
            profile = accounts.get(0);
        }
        mMailboxContext = new BaseMailboxContext(profile);
    }

    /**
     * The unread mail of the given folders, leaving out spam and the bin.
     */
    public static int getTotalUnreadCount(List<MailBoxFolder> folders) {
        // Example: inbox 3, spam 5, bin 2 and sent 1 unread give 3 + 1 = 4.
        int total = 0;
        for (MailBoxFolder folder : folders) {
            if (!MailBoxFolder.isSpam(folder) && !MailBoxFolder.isTrash(folder)) {
                total += folder.getUnreadMessagesCount();
            }
        }
        return total;
    }

    public static void setUnreadCount(Context context, String login, int count) {
        // The count is stored as a decimal string, which getAccountUnreadCount parses back.
        AccountManager.get(context).setUserData(new Account(login, "com.my.mail"), "unread_count", String.valueOf(count));
    }

    /**
     * Whether an account on the app's own domain (R.string.main_domain) is signed in on the device.
     */
    public static boolean hasMyComAccount(Context context) {
        String domain = "@" + context.getString(R.string.main_domain);
        for (Account account : AccountManager.get(context).getAccountsByType("com.my.mail")) {
            // The account name is lowercased with Locale.ROOT, so the match depends neither on the
            // device language nor on the login's letter case.
            if (account.name.toLowerCase(Locale.ROOT).endsWith(domain)) {
                return true;
            }
        }
        return false;
    }

    protected Context getApplicationContext() {
        return mContext;
    }

    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * The context itself, where getMailboxContext is what requests are made with.
     */
    protected MailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    protected MailboxAccessChecker getAccessChecker() {
        // A new checker is made on each call and bound to getMailboxContext() rather than the
        // field, so it checks whatever context requests are made with.
        return new MailboxAccessChecker(mContext, getMailboxContext());
    }

    @Override
    public void checkAuthAccessOrThrow() throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
    }

    /**
     * The current login, null without an account.
     */
    protected String getLogin() {
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void setFolderId(long folderId) {
        // Setting the same id again does nothing, so listeners only hear of real moves.
        if (folderId != mMailboxContext.getFolderId()) {
            mMailboxContext.setFolder(folderId);
            notifyContextChanged();
        }
    }

    /**
     * Makes the account current, in its inbox, and keeps it (stored profile and
     * MailApplication.PREF_KEY_CURRENT_ACCOUNT) for the next start. Null leaves no current account.
     */
    @Override
    public void setAccount(MailboxProfile account) {
        // A new context replaces the old one, so the folder id starts again at its default and the
        // unlocked password folders are forgotten; the access checker refuses them until they are
        // unlocked again.
        mMailboxContext = new BaseMailboxContext(account);
        if (account != null) {
            new SaveProfileCommand(account, MailContentProvider.getAccountDao(mContext)).execute();
            // commit() writes the preference before returning, so the listeners told next already
            // find the new account in it.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(MailApplication.PREF_KEY_CURRENT_ACCOUNT, account.getLogin()).commit();
            // Observers of the account type hear first, then the context listeners; with a null
            // account neither is told.
            notifyResourceChanged(MailboxProfile.getContentUri(account.getLogin()));
            notifyContextChanged();
        }
    }

    private void notifyContextChanged() {
        // Listeners never receive a context without a profile.
        if (mMailboxContext.getProfile() != null) {
            for (ContextChangedListener listener : mContextListeners) {
                listener.onContextChanged(mMailboxContext);
            }
        }
    }

    @Override
    public MailboxProfile getAccount(String login) {
        try {
            // A null login, a login with no stored row and a failed query all give null.
            return login == null ? null : MailContentProvider.getAccountDao(mContext).queryForId(login);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stored accounts in the order they were added.
     */
    @Override
    public List<MailboxProfile> getAccounts() {
        try {
            List<MailboxProfile> accounts = MailContentProvider.getAccountDao(mContext).queryForAll();
            // Sorted in place by MailboxProfile's natural order; a query error gives an immutable
            // empty list.
            Collections.sort(accounts);
            return accounts;
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextListeners.remove(listener);
    }

    @Override
    public void registerObserver(ResourceObserver observer) {
        // An observer already registered is not added twice, so it is told once per change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(ResourceObserver observer) {
        mObservers.remove(observer);
    }

    protected void unregisterAll() {
        mObservers.clear();
    }

    /**
     * Tells the observers of the uri's content type: content://com.my.mailbox/TABLE/ACCOUNT is
     * vnd.android.cursor.dir/vnd.com.my.mailbox.content.TABLE, one more segment makes it an item
     * (the account table is watched as "accounts").
     */
    public void notifyResourceChanged(Uri uri) {
        // The uri needs at least one path segment, because get(0) throws on an empty path.
        List<String> segments = uri.getPathSegments();
        // The account table's name is replaced by "accounts" so that it matches the type its
        // observers register for.
        String table = MailboxProfile.TABLE_NAME.equals(segments.get(0)) ? "accounts" : segments.get(0);
        String type = (segments.size() > 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + "vnd.com.my.mailbox.content." + table;
        for (ResourceObserver observer : mObservers) {
            // Types match exactly, so an item observer is not told of a change to the whole table,
            // and the reverse.
            if (observer.isObserving(type)) {
                observer.onChanged();
            }
        }
    }

    /**
     * Runs the command in the background; the callback (may be null) is told on the main thread.
     * The pools the commands name order the work, so the priority is not used. A mailbox request
     * that the server answered tells the folder observers, whose counts it may have changed.
     */
    @Override
    public void submitRequest(MailCommand<?, ?> command, int priority, final CommandCallback callback) {
        AsyncCommandRunner.getInstance().execute(command, new CommandCallback() {
            @Override
            public void onCommandComplete(MailCommand done) {
                // The caller's callback runs before any observer is told.
                if (callback != null) {
                    callback.onCommandComplete(done);
                }
                // Cancelled commands, non-composite commands, results the server did not accept
                // and contexts without a profile tell no one.
                if (!done.isCancelled() && done instanceof CompositeCommand && ServerCommandBase.statusOK(done.getResult())
                        && ((CompositeCommand) done).getMailboxContext().getProfile() != null) {
                    // The uri uses the login of the context the command ran in, which need not be
                    // the current account.
                    notifyResourceChanged(MailContentProvider.CONTENT_URI.buildUpon().appendPath(MailBoxFolder.TABLE_NAME)
                            .appendPath(((CompositeCommand) done).getMailboxContext().getProfile().getLogin()).build());
                }
            }
        });
    }

    protected void submitRequest(MailCommand<?, ?> command, int priority) {
        submitRequest(command, priority, null);
    }

    /**
     * The result listener hears, on the main thread, of each command of a simultaneous group as it
     * is done.
     */
    protected void submitRequest(MailCommand<?, ?> command, int priority, CommandCallback callback,
                                 final CommandResultListener resultListener) {
        // Only a simultaneous group reports each of its commands; for any other command, or with
        // no result listener, this is the plain submitRequest.
        if (command instanceof SimultaneousCommandGroup && resultListener != null) {
            ((SimultaneousCommandGroup) command).setListener(new CommandResultListener() {
                @Override
                public <T> void onCommandDone(final MailCommand<?, T> done, final T result) {
                    // Each result is posted to the main looper, so the listener runs on the main
                    // thread whatever thread the group calls it from.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            resultListener.onCommandDone(done, result);
                        }
                    });
                }
            });
        }
        submitRequest(command, priority, callback);
    }

    /**
     * A loaded body may have changed the header (read), so the lists are told.
     */
    protected void onEmailBodyLoaded(MailMessageContent content) {
        // Without a current account nothing is told.
        if (getLogin() != null) {
            notifyResourceChanged(MailMessage.getContentUri(getLogin()));
        }
    }

    /**
     * The account's unread count and the widget follow the synced folder counts.
     */
    protected void onCheckNewMailsCompeted(long folderId) {
        if (getLogin() != null) {
            // The count comes from the current account's stored folders; the widget total then
            // sums every account's stored count, including the value just written.
            setUnreadCount(mContext, getLogin(), getTotalUnreadCount(getCache().getFoldersCache().getAll()));
            AppWidgetHelper.updateWidgetCounter(mContext, getAccountsUnreadCount());
        }
    }

    @Override
    public int getAccountsUnreadCount() {
        int total = 0;
        for (MailboxProfile profile : getAccounts()) {
            // Example: two accounts with 3 and 4 unread give 7; an account with no stored count
            // adds 0.
            total += getAccountUnreadCount(profile.getLogin());
        }
        return total;
    }

    @Override
    public int getAccountUnreadCount(String login) {
        String count = AccountManager.get(mContext).getUserData(new Account(login, "com.my.mail"), "unread_count");
        // A missing or empty value counts as 0; setUnreadCount is what writes it here.
        return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }

    @Override
    public boolean isVirtualFolderId(long folderId) {
        return MailBoxFolder.isVirtual(folderId);
    }

    @Override
    public boolean isFolderWithCurrentIdExist(long folderId) {
        // A virtual folder id always exists; any other id needs a stored folder row of the current
        // account.
        return isVirtualFolderId(folderId) || getCache().getFoldersCache().get(folderId) != null;
    }

    /**
     * Whether mail of the current folder is archived instead of deleted.
     */
    @Override
    public boolean needArchiveAction() {
        return needArchiveAction(false);
    }

    /**
     * anyFolder: for mail of any folder (search results), not of the current one.
     */
    @Override
    public boolean needArchiveAction(boolean anyFolder) {
        // False without an account; anyFolder passes -1 in place of the current folder id.
        return getLogin() != null && SettingsActivity.shouldShowArchive(mContext, getLogin(),
                anyFolder ? -1L : getCurrentFolderId(), hasAllMailFolder(), false);
    }

    @Override
    public boolean isCurrentGoogleAccount() {
        // Only the login's suffix is checked; without an account the answer is false.
        return getLogin() != null && getLogin().endsWith("@gmail.com");
    }

    @Override
    public boolean hasAllMailFolder() {
        // Looks for a folder with this fixed id among the current account's stored folders.
        return getCache().getFoldersCache().get(500009L) != null;
    }

    /**
     * The stored content of the current account.
     */
    protected Cache getCache() {
        return mCache;
    }

    /**
     * The same store, for rows of any account.
     */
    protected Cache getOriginalCache() {
        return mCache;
    }

    /**
     * Reads the local store: folders and headers of the current account, and the filters.
     */
    protected class Cache {

        private final FiltersCache mFiltersCache = new FiltersCache(mContext);
        private final FoldersCache mFoldersCache = new FoldersCache();
        private final MailHeadersCache mHeadersCache = new MailHeadersCache();

        public FoldersCache getFoldersCache() {
            return mFoldersCache;
        }

        public MailHeadersCache getMailHeadersCache() {
            return mHeadersCache;
        }

        public FiltersCache getFiltersCache() {
            return mFiltersCache;
        }

        public <T> void remove(Class<T> table, Object id) {
            try {
                // A DAO for the given table is built on the account DAO's connection source, so a
                // row of any stored table can be deleted; errors are printed and dropped, and no
                // observer is told.
                Dao<T, Object> dao = DaoManager.createDao(MailContentProvider.getAccountDao(mContext).getConnectionSource(), table);
                dao.deleteById(id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    protected class FoldersCache {

        /**
         * In the server's order.
         */
        public List<MailBoxFolder> getAll() {
            try {
                // getLogin() is read on every call, so the folders follow the current account;
                // SelectArg binds the login as a query parameter rather than into the SQL text.
                return MailContentProvider.getFoldersDao(mContext).queryBuilder().orderBy("index", true)
                        .where().eq("account", new SelectArg(getLogin())).query();
            } catch (SQLException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

        public MailBoxFolder get(long id) {
            try {
                // The query is limited to the current account, so a folder id of another account
                // gives null, and so does an SQL error.
                return MailContentProvider.getFoldersDao(mContext).queryBuilder()
                        .where().eq("account", new SelectArg(getLogin())).and().eq("_id", id).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    protected class MailHeadersCache {

        /**
         * The newest first, and mails of one date by id as the server lists them, so the list keeps
         * MailMessage's order that the read screen's pager searches in.
         */
        public List<MailMessage> getAll(long folderId) {
            try {
                // Example: two mails of one date with ids 7 and 9 list 9 first.
                return MailContentProvider.getMailsDao(mContext).queryBuilder().orderBy("date", false).orderBy("_id", false)
                        .where().eq("account", new SelectArg(getLogin())).and().eq("mFolder", folderId).query();
            } catch (SQLException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

        public int sizeInFolder(long folderId) {
            try {
                // countOf returns a long, which is cast to int; an error counts as 0.
                return (int) MailContentProvider.getMailsDao(mContext).queryBuilder()
                        .where().eq("account", new SelectArg(getLogin())).and().eq("mFolder", folderId).countOf();
            } catch (SQLException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }
}
