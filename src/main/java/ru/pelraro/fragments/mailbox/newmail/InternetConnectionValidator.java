/*
 * A validator that ignores its input and fails while the device has no network, so it can sit in
 * any chain of validators.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.NetworkUtils;

/**
 * Sending needs a network; what is checked is the device, not the data given.
 */
public class InternetConnectionValidator implements UserDataValidator<Object> {

	/**
	 * Used for the network check on every call to validate.
	 */
	private final Context context;

	public InternetConnectionValidator(Context context) {
		this.context = context;
	}

	@Override
	public Result validate(Object data) {
		// The argument is never read; any value, null included, gets the same answer.
		return NetworkUtils.isNetworkAvailable(context) ? Result.ok() : Result.error(R.string.no_connection);
	}
}
