/*
 * Keeps a new mail's source message across recreation and leads control from the arguments to a
 * filled form. onCreate builds the send parameters from the message id and restores a saved mail.
 * onActivityCreated either starts the load or re-reads the kept mail. The load event's completion
 * calls back into the fragment, which either fills the form or closes the screen. Subclasses
 * change what is read by overriding the to and cc text, subject, body and focus steps.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DefaultSendMailParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;

/**
 * A new mail that starts from the NewMailParameters under "extra_new_mail_params". As it is, it
 * edits a draft: the mail named by the parameters' message id is loaded and its addresses,
 * subject and text fill the form, and sending replaces that draft. Subclasses answer or pass on
 * the mail, or start from what another app shares.
 * <p>
 * Once, when the screen is first made: loadMessage gets the mail, then fillForm
 * fills the form, reading the mail with readMessage (the "to" and "cc" lines come
 * from getToText and getCcText), writing the subject with setSubject and the text
 * with fillBody, and placing the focus with placeFocus.
 */
public class BaseNewMailFragment extends NewMailFragment {

	/**
	 * The mail this one comes from; null until loaded, and for a mail shared from another app.
	 */
	protected MailMessageContent mailMessage;

	/**
	 * Names the message the mail comes from, for the send command.
	 */
	protected SendMailParameters.Builder sendParamsBuilder;

	/**
	 * Parsed "to" recipients; null when that line of the mail is empty.
	 */
	protected ContactItem[] toAddresses;

	/**
	 * Parsed "cc" recipients; null when that line is empty.
	 */
	protected ContactItem[] ccAddresses;

	/**
	 * Added to the blind copy line by fillForm.
	 */
	protected ContactItem[] bccAddresses;

	/**
	 * The size label of the files the mail was given, as the sharing screen showed it.
	 */
	protected String attachSizeLabel;

	/**
	 * The text the mail starts with.
	 */
	protected String bodyText;

	public static Bundle createArguments(NewMailParameters params) {
		Bundle arguments = new Bundle();
		// Stored under the same key that getParameters reads back.
		arguments.putSerializable("extra_new_mail_params", params);
		return arguments;
	}

	protected NewMailParameters getParameters() {
		// Expects arguments built by createArguments.
		return (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built on every creation, before the saved state is looked at, so a recreated screen
		// names the same message when it sends.
		sendParamsBuilder = new SendMailParameters.Builder().setMessageId(getParameters().getMessageId());
		if (savedInstanceState != null) {
			// A mail that had already arrived is restored instead of being fetched again.
			mailMessage = (MailMessageContent) savedInstanceState.getSerializable("mail_message");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated screen keeps what was typed; only the mail is read again.
		if (savedInstanceState == null) {
			// First creation: the load's callback fills the whole form.
			loadMessage();
		} else if (mailMessage != null) {
			// Only the parsed fields are refreshed; the views keep the text the user had typed.
			readMessage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the key that onCreate reads back.
		outState.putSerializable("mail_message", mailMessage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Gets the mail the parameters name; the form is filled once it is here.
	 */
	protected void loadMessage() {
		// Runs only on a first creation; onMessageLoaded receives the result.
		executeEvent(new LoadMessageEvent(this, getParameters().getMessageId()));
	}

	/**
	 * The mail is at hand: fills the form.
	 */
	protected void fillForm() {
		// Parsing comes first, because the recipient arrays used below are filled by readMessage.
		readMessage();
		addRecipients(toAddresses, toView);
		addRecipients(ccAddresses, copyView);
		addRecipients(bccAddresses, blindCopyView);
		// Opens the copy lines when either one already holds recipients, so those addresses are
		// not hidden.
		if (!copyView.getContacts().isEmpty() || !blindCopyView.getContacts().isEmpty()) {
			((NewMailHeaderView) getView().findViewById(R.id.header)).setCcBccVisible(true);
		}
		// With no source mail, the subject comes from the parameters instead.
		if (mailMessage != null) {
			setSubject(mailMessage.getSubject());
		} else {
			setSubject(getParameters().getSubject());
		}
		// The signature is that of the current login.
		fillBody(getLogin());
		placeFocus();
	}

	/**
	 * Reads the mail into the fields the form is filled from.
	 */
	protected void readMessage() {
		// Needs mailMessage to be set; subclasses can override getToText and getCcText to change
		// what is parsed here.
		toAddresses = parseAddresses(getToText());
		ccAddresses = parseAddresses(getCcText());
		bodyText = mailMessage.getBodyPlain();
	}

	private static ContactItem[] parseAddresses(String addresses) {
		// An empty or null line gives null rather than being parsed.
		return TextUtils.isEmpty(addresses) ? null : EmailAddressParser.parse(addresses);
	}

	/**
	 * The "to" line: the draft's own.
	 */
	protected String getToText() {
		return mailMessage.getTo();
	}

	/**
	 * The "cc" line: the draft's own.
	 */
	protected String getCcText() {
		return mailMessage.getCC();
	}

	/**
	 * Where the mail's files sent as links are downloaded: their addresses, one a line.
	 */
	protected String getAttachLinkAddresses() {
		StringBuilder links = new StringBuilder();
		// Every address is preceded by a line break: two links give "\nA\nB", and none gives "".
		for (AttachLink link : mailMessage.getAttachLinksList()) {
			links.append("\n").append(link.buildUri(null));
		}
		return links.toString();
	}

	protected void setSubject(String subject) {
		subjectView.setText(subject);
	}

	protected String formatSubject(String subject) {
		return subject;
	}

	/**
	 * Writes the text the mail starts with, followed by the signature of the account it is sent
	 * from, unless the text already ends with it (a draft).
	 */
	protected void fillBody(String login) {
		// A missing body counts as empty, so the form then holds only the signature.
		String text = bodyText == null ? "" : bodyText;
		String signature = buildSignature(getActivity(), login);
		// With body "Hi" and signature "S", the result is "HiS"; a body already ending in "S" is
		// kept as it is, so reopening a draft does not add the signature twice.
		bodyView.setText(text.endsWith(signature) ? text : text + signature);
	}

	/**
	 * Places the focus once the form is filled.
	 */
	protected void placeFocus() {
		bodyView.requestFocus();
	}

	@Override
	protected SendMessageCommand createSendCommand(ProgressDetachable p) {
		// The builder's state is read at the moment the send command is made.
		return new DefaultSendMailParamsFactory<>(p, sendParamsBuilder.build());
	}

	void onMessageLoaded(MailCommand command) {
		MailMessageContent content = ((GetMailMessageCommand) command).getContent();
		// Cancelled or empty content leaves nothing to edit, so the user is told and the screen
		// closes.
		if (content == null || command.isCancelled()) {
			Toast.makeText(getActivity(), R.string.unable_to_load_message, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			// Stored before fillForm, which reads it through readMessage.
			mailMessage = content;
			fillForm();
		}
	}

	/**
	 * A static class, so it holds no hidden reference to an outer fragment; onComplete receives
	 * the fragment to call back as an argument.
	 */
	private static class LoadMessageEvent extends FragmentAccessEvent<BaseNewMailFragment> {

		/**
		 * The event is serializable, so its version id is fixed.
		 */
		private static final long serialVersionUID = 1L;

		private final String messageId;

		LoadMessageEvent(BaseNewMailFragment fragment, String messageId) {
			super(fragment);
			this.messageId = messageId;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// Asks for the mail as a manual request and passes this event along with the call.
			getDataManager().getMailMessage(holder, messageId, false, this, RequestInitiator.MANUAL);
		}

		@Override
		public void onComplete(Fragment fragment, MailCommand command) {
			((BaseNewMailFragment) fragment).onMessageLoaded(command);
		}
	}
}
