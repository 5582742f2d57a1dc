/*
 * Gives access to the mail view fragment currently held by its implementer.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

public interface MailViewProvider {

	MailViewFragment getMailViewFragment();
}
