/*
 * Builds the compose screen for forwarding an existing message on top of
 * MailMessageComposeFragment. The subject gets a "Fwd: " prefix, and the body starts with only the
 * default signature. appendQuotedText then adds a forwarded block: a header (from, to, cc, date,
 * subject), the original plain body, and text lists of link and cloud attachments. readMessage
 * carries the original's regular attachments into the attachments editor and sets or clears the
 * account selection from them. Recipients start empty, and sending goes through
 * ForwardMessageCommand.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryForward;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCommand;
import ru.pelraro.mailbox.cmd.server.AttachCloudRequestCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.RelativeTimeFormatter;

public class ForwardFragment extends MailMessageComposeFragment {

	/**
	 * Arguments come from the shared createArguments helper, so the base class can read the
	 * parameters back in its usual way.
	 */
	public static ForwardFragment newInstance(
			NewMailParameters params) {
		ForwardFragment forward = new ForwardFragment();
		Bundle arguments = createArguments(params);
		forward.setArguments(arguments);
		return forward;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected void setSubject(String subject) {
		// The subject is prefixed here before reaching the base class, so the base only ever
		// stores the formatted form.
		super.setSubject(formatSubject(subject));
	}

	@Override
	protected String formatSubject(String subject) {
		// A null or empty subject falls back to a localized placeholder. For example, "Hi" becomes
		// "Fwd: Hi", while "" becomes "Fwd: " followed by that placeholder text.
		if (!TextUtils.isEmpty(subject)) {
			return "Fwd: " + subject;
		} else {
			return "Fwd: " + getString(R.string.mailbox_mailmessage_empty_subject);
		}
	}

	@Override
	protected void fillBody(String login) {
		// The login is ignored. The forwarded content is not added here but later, by
		// appendQuotedText.
		bodyView.setText(getDefaultSignature(), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Reads mailMessage, so it needs the message loaded first. The layout is: the plain header,
	 * three newlines, the body, two newlines, the link section, an optional blank line, and then
	 * the cloud section.
	 */
	private String buildForwardedBody() {
		String attachLinksText = buildAttachLinksText(mailMessage);
		String attachCloudsText = buildCloudAttachText(mailMessage);
		StringBuilder builder = new StringBuilder();
		builder.append(buildHeaderText(false)).append("\n\n\n").append(
				mailMessage.getBodyPlain());
		builder.append("\n\n").append(attachLinksText);
		if (!TextUtils.isEmpty(attachLinksText) && !TextUtils.isEmpty(attachCloudsText)) {
			builder.append("\n\n");
		}
		builder.append(attachCloudsText);
		return builder.toString();
	}

	private String buildAttachLinksText(MailMessageContent mailMessage) {
		String result;
		Collection<AttachLink> links = mailMessage.getAttachLinksList();
		// With no links this returns "\n", not "". That text is non-empty, so if cloud attachments
		// exist the separator is still added: body + "\n\n" + "\n" + "\n\n" + cloud text.
		if (links.isEmpty()) {
			result = "\n";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("--").append("\n").append(getString(R.string.files_mail_ru_header));
			// Entries are numbered from 1 in the collection's iteration order.
			int index = 1;
			for (AttachLink link : links) {
				appendAttachInfo(builder, index, link);
				index++;
			}
			builder.append("\n").append(getString(R.string.files_mail_ru_download_link)).append(getAttachLinkAddresses());
			String dates = mailMessage.getAttachLinkDueDate();
			// Only the text before the first comma is shown. For example, "a,b" gives "a", and a
			// value with no comma is shown whole.
			String due = dates.split(",")[0];
			builder.append("\n").append(getString(R.string.files_mail_ru_expires)).append(" ")
					.append(due);
			result = builder.toString();
		}
		return result;
	}

	private String buildCloudAttachText(MailMessageContent mailMessage) {
		// Stays empty when there are no cloud attachments, unlike the link section, which falls
		// back to a newline.
		String result = "";
		Collection<AttachCloud> clouds = mailMessage.getAttachmentsCloud();
		if (!clouds.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("--").append("\n").append(getString(R.string.files_cloud_header));
			int index = 1;
			for (AttachCloud cloudAttach : clouds) {
				appendAttachInfo(builder, index++, cloudAttach);
				// Each cloud entry is followed by its own referer link line.
				builder.append("\n").append(AttachCloudRequestCommand.buildCloudReferer(getActivity(), cloudAttach));
			}
			result = builder.toString();
		}
		return result;
	}

	/**
	 * Appends "\n<index>. <name>(<size>)", with the size formatted through the application
	 * context. The link and cloud sections both use it through AttachInformation.
	 */
	private void appendAttachInfo(StringBuilder builder, int index, AttachInformation cloudAttach) {
		builder.append("\n").append(index).append(". ").append(cloudAttach.getFullName())
				.append("(").append(Attach.getFormattedSize(cloudAttach.getFileSizeInBytes(),
				getActivity().getApplicationContext())).append(")");
	}

	@Override
	protected void appendQuotedText() {
		// The forwarded block is appended after whatever the body holds now, such as the signature
		// plus any edits. Going through toString drops any spans in that text.
		bodyView.setText(bodyView.getText().toString() + "\n\n\n" + buildForwardedBody());
	}

	@Override
	protected String buildHeaderText(boolean emailLinkify) {
		// From, To and Cc lines appear only when non-null and non-empty. Date and Subject always
		// appear, with the subject last and no trailing newline.
		StringBuilder builder = new StringBuilder("-------- Forwarded message --------\n");
		if (mailMessage.getFromFull() != null && !mailMessage.getFromFull().equals("")) {
			String from;
			if (emailLinkify) {
				from = linkifyEmails(mailMessage.getFromFull());
			} else {
				from = mailMessage.getFromFull();
			}
			builder.append(getString(R.string.mailbox_from)).append(" ").append(from).append("\n");
		}
		if (mailMessage.getTo() != null && !mailMessage.getTo().equals("")) {
			String to;
			if (emailLinkify) {
				to = linkifyEmails(mailMessage.getTo());
			} else {
				to = mailMessage.getTo();
			}
			builder.append(getString(R.string.mailbox_to)).append(" ").append(to).append("\n");
		}
		if (mailMessage.getCC() != null && !mailMessage.getCC().equals("")) {
			String cc;
			if (emailLinkify) {
				cc = linkifyEmails(mailMessage.getCC());
			} else {
				cc = mailMessage.getCC();
			}
			builder.append(getString(R.string.mailbox_cc_hint)).append(" ").append(cc).append("\n");
		}
		builder.append(getString(R.string.forward_header_date_symbol))
				.append(" ")
				.append(RelativeTimeFormatter.format(mailMessage.getFullDate()))
				.append("\n")
				.append(getString(R.string.forward_header_subject_symbol))
				.append(" ")
				.append(mailMessage.getSubject());
		return builder.toString();
	}

	@Override
	protected void readMessage() {
		super.readMessage();
		refreshActionBar();
		// Each regular attachment is wrapped as a forward entry for the attachments editor.
		List<MailAttacheEntry> files = new ArrayList<MailAttacheEntry>();
		for (Attach attach : mailMessage.getAttachList()) {
			files.add(new MailAttacheEntryForward(attach));
		}
		attachmentsEditor.rememberAddedAttachmentsIgnoreRemoved(files);
		// If the editor's initial attachment set is empty after this, the account selection is
		// cleared; otherwise the current account is selected.
		if (attachmentsEditor.getInitialAttachmentsSet().size() == 0) {
			clearAccountSelection();
		} else {
			selectCurrentAccount();
		}
	}

	@Override
	protected String getToText() {
		return "";
	}

	@Override
	protected String getCcText() {
		return "";
	}

	@Override
	protected SendMessageCommand createSendCommand(ProgressDetachable p) {
		return new ForwardMessageCommand<>(p,
				sendParamsBuilder.build());
	}

	@Override
	protected String replaceSignature(String body,
			String oldSignature, String newSignature) {
		return replaceFirstLine(body, oldSignature, newSignature);
	}

	@Override
	protected void placeFocus() {
		// Focus goes to the recipient field, since forwarding leaves it empty.
		toView.requestFocus();
	}


}
