/*
 * Listens for push messages and starts a background GetMailMessageCommand for the mail each
 * new-mail push names. Other push types are ignored.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

/**
 * Loads the body of each new mail a push tells of into the local store, in the background, so the
 * mail opens at once.
 */
public class PrefetcherPushListener implements PushMessagesTransport.MessageListener {

	private final Context mContext;

	public PrefetcherPushListener(Context context) {
		// The application context is kept, so the listener does not hold on to a shorter-lived
		// context it was given.
		mContext = context.getApplicationContext();
	}

	@Override
	public void onMessage(PushMessage message) {
		if (message instanceof NewMailPush) {
			NewMailPush push = (NewMailPush) message;
			// A fresh context is built from the push alone, apart from the current account and
			// folder, so it has no unlocked password folders.
			BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(push.getProfileId(), null));
			mailboxContext.setFolder(push.getFolderId());
			// No callback is passed, so no one is told when the load ends.
			AsyncCommandRunner.getInstance().execute(new GetMailMessageCommand(mContext, mailboxContext,
					push.getMessageId(), false, RequestInitiator.BACKGROUND), null);
		}
	}
}
