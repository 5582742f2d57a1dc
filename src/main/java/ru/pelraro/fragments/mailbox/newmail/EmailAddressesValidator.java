/*
 * Walks the recipients in to, cc, bcc order against a shared email pattern, so the error names the
 * first bad address in that order.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.email.ContactItem;

/**
 * Every recipient must have a well-formed address; the first that has not is named.
 */
public class EmailAddressesValidator implements UserDataValidator<MailRecipients> {

	@Override
	public Result validate(MailRecipients recipients) {
		for (ContactItem contact : recipients.getAll()) {
			// matches() requires the whole address to fit the pattern, not just a part of it.
			if (!Authenticator.Patterns.EMAIL_ADDRESS.matcher(contact.getEmail()).matches()) {
				// The failing address fills in the message's argument.
				return Result.error(R.string.new_mail_invalid_address, contact.getEmail());
			}
		}
		return Result.ok();
	}
}
