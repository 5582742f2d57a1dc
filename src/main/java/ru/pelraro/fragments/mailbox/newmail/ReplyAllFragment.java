/*
 * Reply-all version that copies the original message's To and CC unchanged into the new message's
 * fields; the rest comes from ReplyFragment.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

public class ReplyAllFragment extends ReplyFragment {

	@Override
	protected String getToText() {
		return mailMessage.getTo();
	}

	@Override
	protected String getCcText() {
		return mailMessage.getCC();
	}

	public static ReplyFragment newInstance3(
			NewMailParameters params) {
		ReplyFragment reply = new ReplyAllFragment();
		Bundle arguments = createArguments(params);
		reply.setArguments(arguments);
		return reply;
	}
}
