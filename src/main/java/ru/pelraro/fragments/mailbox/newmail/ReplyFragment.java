/*
 * Reply version of the compose screen. The subject gains a counted Re prefix, To comes from
 * reply-to or the reply-all fields, and the cursor starts at the top of the body. Editing the
 * quote appends the header and the original plain text to the body. At send time in EDIT,
 * getQuotedHtml finds that original text again in the body's HTML and wraps it in a blockquote.
 * Static helpers build the subject, the header and a full plain reply body from a Context, without
 * a fragment instance.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.TextView;

import com.my.mail.R;

import java.text.NumberFormat;
import java.text.ParsePosition;

import ru.pelraro.mailbox.cmd.sendmessage.ReplyMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.RelativeTimeFormatter;

public class ReplyFragment extends MailMessageComposeFragment {

	public static ReplyFragment newInstance(NewMailParameters params) {
		ReplyFragment reply = new ReplyFragment();
		Bundle arguments = createArguments(params);
		reply.setArguments(arguments);
		return reply;
	}

	@Override
	protected void placeFocus() {
		// The cursor is placed at offset 0, before the signature.
		bodyView.requestFocus();
		bodyView.setSelection(0);
	}

	@Override
	protected void setSubject(String subject) {
		super.setSubject(formatSubject(subject));
	}

	/**
	 * A null or empty subject is replaced by the localized empty-subject text before the prefix is
	 * added.
	 */
	public static String buildReplySubject(Context context, String subject) {
		if (!TextUtils.isEmpty(subject)) {
			return addReplyPrefix(subject);
		} else {
			return addReplyPrefix(context
					.getString(R.string.mailbox_mailmessage_empty_subject));
		}
	}

	@Override
	protected String formatSubject(String subject) {
		return buildReplySubject(getActivity(), subject);
	}

	/**
	 * Examples: "Hi" has level 0 and gives "Re: Hi". "Re: Hi" has level 1, is stripped and gives
	 * "Re[2]: Hi". "Re[2]: Hi" parses 2 and gives "Re[3]: Hi". "Re: Re: Hi" counts 2 and gives
	 * "Re[3]: Hi".
	 */
	private static String addReplyPrefix(String subject) {
		int replyLevel = countReplyLevel(subject);
		String replyPrefixToAdd;
		if (hasReplyLevel(replyLevel)) {
			replyPrefixToAdd = String.format("Re[%d]:", replyLevel + 1);
		} else {
			replyPrefixToAdd = "Re:";
		}
		// The old prefix is stripped only when a level was found; otherwise the whole subject is
		// kept after "Re:".
		if (hasReplyLevel(replyLevel)) {
			subject = stripReplyPrefix(subject);
		}
		StringBuilder result = new StringBuilder(replyPrefixToAdd);
		return result.append(" ").append(subject).toString();
	}

	private static boolean hasReplyLevel(int replyLevel) {
		return replyLevel > 0;
	}

	@Override
	protected void fillBody(String login) {
		// The login argument is not used. The body starts as the default signature alone.
		bodyView.setText(getDefaultSignature(), TextView.BufferType.SPANNABLE);
	}

	@Override
	protected String getQuotedHtml() {
		// Converts the whole typed body to HTML and then wraps the original message's part of it
		// in a blockquote.
		String bodyText = getReplyText();
		String origMsg = addDirAttribute(Html.toHtml(new SpannableString(bodyText)));
		return quoteReplyBody(origMsg, mailMessage);
	}

	protected String getReplyText() {
		return bodyView.getText().toString();
	}

	protected void setBodyText(String text) {
		bodyView.setText(text);
	}

	@Override
	protected void appendQuotedText() {
		// Same layout as buildReplyBody: typed text, three newlines, the plain header without
		// links, two newlines, the original plain body.
		setBodyText(getReplyText() + "\n\n\n" + buildHeaderText(false) + "\n\n" + mailMessage.getBodyPlain());
	}

	private String quoteReplyBody(String origMsg, MailMessageContent message) {
		// The original plain body is converted with the same Html.toHtml call, so it can match as
		// a substring of the body's HTML. If the user changed that text, nothing matches and the
		// HTML is returned without a blockquote. Only the last occurrence is wrapped, cited with
		// the message id.
		String originMessageText = Html.toHtml(new SpannableString(message.getBodyPlain()));
		if (origMsg.contains(originMessageText)) {
			StringBuilder builder = new StringBuilder(origMsg);

			int index = origMsg.lastIndexOf(originMessageText);
			int end = index + originMessageText.length();
			String quoted = String.format("<blockquote cite=\"%s\">%s</blockquote>",
					message.getId(), originMessageText);
			builder.replace(index, end, quoted);

			origMsg = builder.toString();
		}
		return origMsg;
	}

	@Override
	protected String buildHeaderText(boolean emailLinkify) {
		return buildReplyHeader(getActivity(), mailMessage, emailLinkify);
	}

	/**
	 * Builds the same text that appendQuotedText produces, but with the signature from
	 * NewMailFragment.buildSignature in place of the current body.
	 */
	public static String buildReplyBody(Context context, MailMessageContent content, String defaultSignature) {
		StringBuilder builder = new StringBuilder(NewMailFragment.buildSignature(context, defaultSignature));
		return builder.append("\n\n\n").append(ReplyFragment.buildReplyHeader(context, content, false)).append("\n\n").append(content.getBodyPlain()).toString();
	}

	private static String buildReplyHeader(Context context, MailMessageContent content, boolean emailLinkify) {
		String timeValue = RelativeTimeFormatter.format(content.getFullDate());
		// Gives "<relative time> <sender symbol> <from>:", with the sender linkified only when
		// emailLinkify is true.
		return timeValue + " " + context.getString(R.string.reply_header_sender_symbol) + " " + (emailLinkify ? linkifyEmails(content.getFromFull()): content.getFromFull()) + ":";
	}

	@Override
	protected String getToText() {
		// The "reply_all" flag is read from the host activity's intent. The reply-all recipients
		// are used only when the message also allows reply-all. Otherwise the reply-to address is
		// used and added to addressAdapter when that adapter exists.
		boolean replyAllExtra = getActivity().getIntent().getBooleanExtra("reply_all", false);
		String to;
		if (mailMessage.canReplyAll() && replyAllExtra) {
			if (replyAllExtra) {
				to = mailMessage.mReplyAllTo;
			} else {
				to = "";
			}
		} else {
			if (addressAdapter != null) {
				addressAdapter.addAddress(mailMessage.getReplyTo());
			}
			to = mailMessage.getReplyTo();
		}
		return to;
	}

	@Override
	protected String getCcText() {
		// CC depends only on the intent flag, not on canReplyAll.
		boolean replyAllExtra = getActivity().getIntent().getBooleanExtra("reply_all", false);
		String cc;
		if (replyAllExtra) {
			cc = mailMessage.mReplyAllCC;
		} else {
			cc = "";
		}
		return cc;
	}

	@Override
	protected SendMessageCommand createSendCommand(ProgressDetachable p) {
		return new ReplyMessageCommand<>(p,
				sendParamsBuilder.build());
	}

	@Override
	protected String replaceSignature(String body,
			String oldSignature, String newSignature) {
		// Swaps the signature on the first line only, because fillBody puts it at the start of the
		// body.
		return replaceFirstLine(body, oldSignature, newSignature);
	}
	
	/**
	 * Only called when a reply level was found. If "Re:" occurs, the cut is after its last
	 * occurrence; otherwise it is after the first "]:". Leading spaces are then skipped, so
	 * "Re[2]:  Hi" gives "Hi".
	 */
	private static String stripReplyPrefix(String subject) {
		int end = 0;
		String tmp = subject;
		int occur = countOccurrences(tmp, "Re:");
		if (occur > 0) {
			end = subject.lastIndexOf("Re:") + "Re:".length();
		} else {
			end = subject.indexOf("]:")+"]:".length();
		}
		String substring = tmp.substring(end);
		while (end < tmp.length() && substring.startsWith(" ")) {
			end++;
			substring = tmp.substring(end);
		}
		return tmp.substring(end);
	} 
	

	/**
	 * The bracket form needs both "Re[" and "]:". The number is parsed just after "Re[" with the
	 * default-locale NumberFormat, which stops at the first non-numeric character. If parsing
	 * gives nothing, the count of "Re:" is used instead.
	 */
	private static int countReplyLevel(String subject) {
		int replyLevel;
		if (subject.indexOf("Re[") == -1
				|| subject.indexOf("]:") == -1) {
			replyLevel = countOccurrences(subject, "Re:");
		} else {
			ParsePosition digitPosition = new ParsePosition(subject.indexOf("Re[")
					+ "Re[".length());
			digitPosition.setErrorIndex(subject.indexOf("]:"));
			Number number = NumberFormat.getInstance().parse(subject,
					digitPosition);
			if (number != null) {
				replyLevel = number.intValue();
			} else {
				replyLevel = countOccurrences(subject, "Re:");
			}
		}
		return replyLevel;
	}
	
	/**
	 * Counts non-overlapping matches by jumping past each hit: "Re: Re:" with "Re:" gives 2.
	 */
	public static int countOccurrences(String haystack, String needle) {
	    int count = 0;
	    int lastIndex = 0;
	    while (lastIndex != -1) {
	        lastIndex = haystack.indexOf(needle, lastIndex);
	        if (lastIndex != -1) {
	            count++;
	            lastIndex += needle.length();
	        }
	    }
	    return count;
	}


}
