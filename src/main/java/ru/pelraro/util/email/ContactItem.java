/*
 * Holds one address's name and email, with fallbacks for display and for the string form.
 */
package ru.pelraro.util.email;

import android.text.TextUtils;

/**
 * One address of a recipient list, as EmailAddressParser reads it.
 */
public class ContactItem {

    private final String mName;
    private final String mEmail;

    /**
     * The comment of an address such as a@b.com (comment) is not kept.
     */
    public ContactItem(String name, String email, String comment) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        // TextUtils.isEmpty covers both null and "", so either falls back to the email.
        return TextUtils.isEmpty(mName) ? mEmail : mName;
    }

    /**
     * The form EmailAddressParser reads back: "Name" &lt;email&gt;, or the bare address.
     */
    @Override
    public String toString() {
        return TextUtils.isEmpty(mName) ? mEmail : "\"" + mName + "\" <" + mEmail + ">";
    }
}
