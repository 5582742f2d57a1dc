/*
 * Fails only when the to, cc and bcc lines are all empty at once.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A mail to send needs someone to go to.
 */
public class RecipientsValidator implements UserDataValidator<MailRecipients> {

	@Override
	public Result validate(MailRecipients recipients) {
		// One recipient on any line, even on bcc alone, is enough.
		return recipients.getAll().isEmpty() ? Result.error(R.string.new_mail_no_recipients) : Result.ok();
	}
}
