/*
 * Stores a signed-in account as a table row keyed by login, with an order number that drives
 * sorting. The password and invalid sessions are transient and have no column, so they are neither
 * written to the table nor serialized. The static helpers read flags kept as user data on the
 * system account through AccountManager, not on the row.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import ru.pelraro.auth.Authenticator;

/**
 * A signed-in account, keyed by its login. Profiles sort by the order in which they were added.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile implements Serializable, Comparable<MailboxProfile> {

    private static final long serialVersionUID = -5215950153938416016L;

    public static final String TABLE_NAME = "account";

    @DatabaseField(columnName = "_id", id = true)
    private String mLogin;
    @DatabaseField(columnName = "order_number")
    private int mOrderNumber;
    /**
     * Not stored and not serialized, so a profile read back from the table or a stream has a null
     * password.
     */
    private transient String mPassword;
    private transient Collection<?> mInvalidSessions;
    /**
     * Has no column, so it is not kept in the table, but unlike the fields above it is serialized;
     * getType covers the null case.
     */
    private Authenticator.Type mType;

    /**
     * Package-private no-arg constructor for ORMLite.
     */
    MailboxProfile() {
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    /**
     * The provider's base URI followed by the table name and the login, for one account.
     */
    public static Uri getContentUri(String account) {
        return MailContentProvider.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).appendPath(account).build();
    }

    /**
     * Set on the system account when the server refused its session.
     */
    public static boolean isUnauthorized(String login, AccountManager manager) {
        // Builds the system Account with the app's account type on each call; missing user data is
        // null, which never equals the marker, so the answer is false.
        return "value_unauthorized".equals(manager.getUserData(new Account(login, "com.my.mail"), "key_unauthorized"));
    }

    /**
     * Set on the system account when the account was removed in the app.
     */
    public static boolean isAccountDeleted(AccountManager manager, String login) {
        return "account_value_deleted".equals(manager.getUserData(new Account(login, "com.my.mail"), "account_key_deleted"));
    }

    public String getLogin() {
        return mLogin;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    /**
     * The default type while none was set.
     */
    public Authenticator.Type getType() {
        return mType != null ? mType : Authenticator.Type.getDefault();
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }

    public void setInvalidSessions(Collection<?> invalidSessions) {
        mInvalidSessions = invalidSessions;
    }

    @Override
    public int compareTo(MailboxProfile another) {
        // Ascending by order number; example: 1 against 3 gives -2, so the first sorts earlier.
        return mOrderNumber - another.mOrderNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Profiles with the same login are equal whatever their order, type or password.
        return o instanceof MailboxProfile && mLogin != null && mLogin.equals(((MailboxProfile) o).mLogin);
    }

    @Override
    public int hashCode() {
        return mLogin != null ? mLogin.hashCode() : 0;
    }
}
