/*
 * A ContactItem made from an address and an optional name, used for the bubbles of the address
 * lines.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import ru.pelraro.util.email.ContactItem;

/**
 * A recipient of the mail being written. A name that only repeats the address is not kept, so
 * the address is written bare.
 */
public class RecipientItem extends ContactItem {

	public RecipientItem(String email, String name) {
		super(TextUtils.equals(email, name) ? "" : name, email, "");
	}

	public RecipientItem(String email) {
		this(email, "");
	}
}
