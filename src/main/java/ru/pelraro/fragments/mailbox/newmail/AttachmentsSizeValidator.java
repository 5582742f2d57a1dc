/*
 * Checks the total size of the files in bytes against a fixed limit.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * The files of a mail may come to 25 MB at most.
 */
public class AttachmentsSizeValidator implements UserDataValidator<Long> {

	/**
	 * 25 × 1024 × 1024 = 26,214,400 bytes; the long literal keeps the product in long arithmetic.
	 */
	static final long MAX_SIZE = 25L * 1024 * 1024;

	@Override
	public Result validate(Long size) {
		// Exactly the limit passes and one byte more fails; the 25 fills in the message.
		return size > MAX_SIZE ? Result.error(R.string.new_mail_attachments_too_large, 25) : Result.ok();
	}
}
