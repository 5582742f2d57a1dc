/*
 * An ORMLite row for one address-book entry. It has a generated id, indexed account and email
 * columns, and a selection flag kept only in memory.
 */
package ru.pelraro.mailbox.content.contact;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * An address-book entry of an account, or of the phone's own contacts. The table is also read
 * through MailContentProvider at CONTENT_URI.
 */
@DatabaseTable(tableName = Contact.TABLE_NAME)
public class Contact implements Serializable {

    private static final long serialVersionUID = 2594336718526826404L;

    public static final String TABLE_NAME = "contact";

    /**
     * Built once when the class loads, from the provider's base URI plus the table name.
     */
    public static final Uri CONTENT_URI = MailContentProvider.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

    @DatabaseField(columnName = "_id", generatedId = true)
    private int mId;
    /**
     * Null for contacts read from the phone, since SystemContactsProviderHelper creates them
     * without an account.
     */
    @DatabaseField(columnName = "account", index = true)
    private String mAccount;
    @DatabaseField(columnName = "email", index = true)
    private String mEmail;
    @DatabaseField(columnName = "name")
    private String mName;
    /**
     * Has no column, so selection is not stored and starts false on every load; it is still
     * serialized with the object.
     */
    private boolean mSelected;

    /**
     * Package-private no-arg constructor for ORMLite.
     */
    Contact() {
    }

    public Contact(String account, String email, String name) {
        mAccount = account;
        mEmail = email;
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
