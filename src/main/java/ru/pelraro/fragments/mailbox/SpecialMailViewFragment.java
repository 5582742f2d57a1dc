/*
 * Swaps the header layout for one with the recipients first and binds each address line to it.
 * Each divider's visibility is decided separately from the text of a line.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

/**
 * A mail of the Sent folder: the recipients come first, next to the button that shows the
 * rest, and the sender is among the hidden lines.
 */
public class SpecialMailViewFragment extends MailViewFragment {

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.mailview_header_to_from;
    }

    @Override
    protected void bindAddresses(final HeaderInfo<?> headerInfo, boolean showMessageContent) {
        // Only the "to" line is bound with the toggle view, so the lines below it can be hidden
        // behind that toggle.
        bindAddressLineWithActions(getToLetterView(), headerInfo.getTo2(), R.string.mailbox_to, getToggleView(), null);
        bindAddressLine(getFromLetterView(), headerInfo.getSender2(), R.string.mailbox_from);
        bindAddressLine(getCcLetterView(), headerInfo.getCc(), R.string.mailbox_cc);
        // The cc divider shows only when the mail has copies; with an empty cc it is gone.
        getCcDivider().setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
        // In this layout the divider after the recipients depends on whether there is sender text,
        // because the sender line follows them.
        getToDivider().setVisibility(TextUtils.isEmpty(headerInfo.getSender2()) ? View.GONE : View.VISIBLE);
    }
}
