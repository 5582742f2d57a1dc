/*
 * Owns one process-wide ORMLite helper for the mailbox.db database, created lazily from the
 * application context and shared by the static DAO getters and by the provider itself. The DAO
 * getters turn SQLException into IllegalStateException, so callers need no checked handling. The
 * provider methods map the first path segment of a URI to a table name and run plain SQLite
 * operations on it. Each writing method notifies the exact URI it was called with.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.push.NewMailPush;

/**
 * The app's one database: accounts, folders, message headers and bodies, attachments, filters,
 * contacts, ad rows and the pushes whose notifications show. Code works on it through the DAOs
 * here; the provider serves the same tables to content resolvers, at
 * content://com.my.mailbox/&lt;table&gt;, and the per-account URIs under it are the ones observers
 * are notified on.
 */
public class MailContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailbox";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DATABASE_NAME = "mailbox.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate creates the tables in this order; a class missing from this list gets no table.
     */
    private static final Class<?>[] TABLES = {MailboxProfile.class, MailBoxFolder.class, MailMessage.class,
            MailMessageContent.class, Attach.class, AttachLink.class, AttachCloud.class, Filter.class,
            FilterCondition.class, Contact.class, AdvertisingUrl.class, NewMailPush.class,
            AdvertisingSettingsImpl.class, AdvertisingStatistic.class, AdvertisingContent.class, AdvertisingBanner.class,
            AdvertisingBannerStatistic.class};

    /**
     * Read and replaced only inside the synchronized getHelper.
     */
    private static DatabaseHelper sHelper;

    /**
     * The tables are created when the database is first opened.
     */
    static class DatabaseHelper extends OrmLiteSqliteOpenHelper {

        private final Context mContext;

        /**
         * A null cursor factory gives SQLite's default cursors.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                for (Class<?> table : TABLES) {
                    TableUtils.createTable(connectionSource, table);
                }
            } catch (SQLException e) {
                // Aborts the first open; SQLiteOpenHelper runs onCreate inside a transaction, so
                // tables created before the failure are rolled back.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }

    static synchronized DatabaseHelper getHelper(Context context) {
        // Keyed by the application context, so activities and services that pass themselves share
        // one helper and no short-lived context is kept.
        Context app = context.getApplicationContext();
        if (sHelper == null || sHelper.mContext != app) {
            sHelper = new DatabaseHelper(app);
        }
        return sHelper;
    }

    private static <T, ID> Dao<T, ID> getDao(Context context, Class<T> table) {
        try {
            return getHelper(context).getDao(table);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        return getDao(context, MailBoxFolder.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<Attach, String> getAttachDao(Context context) {
        return getDao(context, Attach.class);
    }

    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        return getDao(context, AttachLink.class);
    }

    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        return getDao(context, AttachCloud.class);
    }

    public static Dao<Filter, Integer> getFilterDao(Context context) {
        return getDao(context, Filter.class);
    }

    public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
        return getDao(context, AdvertisingUrl.class);
    }

    public static Dao<AdvertisingContent, Integer> getAdvertisingContentDao(Context context) {
        return getDao(context, AdvertisingContent.class);
    }

    public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
        return getDao(context, AdvertisingSettingsImpl.class);
    }

    public static Dao<AdvertisingStatistic, Integer> getAdvertisingStatisticDao(Context context) {
        return getDao(context, AdvertisingStatistic.class);
    }

    public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
        return getDao(context, AdvertisingBanner.class);
    }

    public static Dao<AdvertisingBannerStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
        return getDao(context, AdvertisingBannerStatistic.class);
    }

    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        return getDao(context, NewMailPush.class);
    }

    private SQLiteDatabase getDatabase() {
        // Opened writable for reads as well; the open helper keeps the database open between
        // calls.
        return getHelper(getContext()).getWritableDatabase();
    }

    /**
     * The first path segment names the table.
     */
    private static String getTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database opens on the first query or write.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No group-by or having clause; selectionArgs bind in order to the ? placeholders in
        // selection.
        Cursor cursor = getDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on this URI, so a notifyChange on it, as the write methods send,
        // tells the cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 is
        // appended like any other id.
        long id = getDatabase().insert(getTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // For .../filter/acct and id 12, the returned URI is .../filter/acct/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table, for all accounts.
        int count = getDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; observers are notified even when that number is
        // zero.
        int count = getDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
