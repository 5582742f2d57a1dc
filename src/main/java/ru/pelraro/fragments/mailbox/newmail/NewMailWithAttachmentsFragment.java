/*
 * Compose screen for a new message filled from the NewMailParameters stored in its arguments.
 * readMessage copies To, CC and BCC (parsed into ContactItem arrays), attachments, the size label
 * and the body text into inherited fields. loadMessage skips any other loading and calls fillForm,
 * which runs the parent's filling and then registers the attachments with the editor.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;

public class NewMailWithAttachmentsFragment extends BaseNewMailFragment {

	private ArrayList<MailAttacheEntry> attachments;

	public static NewMailWithAttachmentsFragment newInstance(
			NewMailParameters params) {
		NewMailWithAttachmentsFragment attach = new NewMailWithAttachmentsFragment();
		Bundle arguments = createArguments(params);
		attach.setArguments(arguments);
		return attach;
	}

	@Override
	protected void loadMessage() {
		fillForm();
	}

	/**
	 * Joins the entries with trailing commas, for example {"a@x","b@y"} gives "a@x,b@y,", and
	 * parses them in one pass. Null or empty input returns null, which the getters and placeFocus
	 * treat as no addresses.
	 */
	private ContactItem[] buildAttachArray(String[] attach) {
		ContactItem[] addreses = null;
		if (attach != null && attach.length > 0) {
			StringBuilder builder = new StringBuilder();
			for (String str : attach) {
				builder.append(str).append(",");
			}
			addreses = EmailAddressParser.parse(builder);
		}
		return addreses;
	}

	@Override
	protected void readMessage() {
		// Reads everything from the arguments bundle under "extra_new_mail_params" and assumes it
		// is present.
		NewMailParameters params = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
		toAddresses = buildAttachArray(params.getTo());
		ccAddresses = buildAttachArray(params.getCc());
		bccAddresses = buildAttachArray(params.getBcc());
		attachments = params.getAttachments();
		attachSizeLabel = (String) params.getAttachSizeLabel();
		bodyText = (String) params.getBodyText();
	}

	@Override
	protected void fillForm() {
		super.fillForm();
		// Runs after super.fillForm, so the attachments are added once the parent has filled the
		// form.
		attachmentsEditor
				.rememberAddedAttachmentsIgnoreRemoved(attachments);
	}

	@Override
	protected void placeFocus() {
		// With recipients already set, focus skips to the subject; otherwise it starts in To.
		if (toAddresses != null && toAddresses.length > 0) {
			subjectView.requestFocus();
		} else {
			toView.requestFocus();
		}
	}

	@Override
	protected String getToText() {
		// Joins the parsed contacts with ", ". With no To addresses the result is "".
		return toAddresses == null ? "" : TextUtils.join(", ", toAddresses);
	}

	@Override
	protected String getCcText() {
		return ccAddresses == null ? "": TextUtils.join(", ", ccAddresses);
	}

}
