/*
 * Holds the three recipient lists as given and joins them into one list when asked, for the
 * validators.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.email.ContactItem;

/**
 * The recipients of a mail being written, line by line.
 */
public class MailRecipients {

	private final List<ContactItem> to;

	private final List<ContactItem> cc;

	private final List<ContactItem> bcc;

	public MailRecipients(List<ContactItem> to, List<ContactItem> cc, List<ContactItem> bcc) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
	}

	/**
	 * Everyone the mail goes to.
	 */
	public List<ContactItem> getAll() {
		// A new list on each call, in to, cc, bcc order; an address on two lines appears twice.
		// None of the three lists may be null.
		List<ContactItem> all = new ArrayList<ContactItem>(to);
		all.addAll(cc);
		all.addAll(bcc);
		return all;
	}
}
