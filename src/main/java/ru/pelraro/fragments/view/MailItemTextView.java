/*
 * A TextView whose weight follows the unread state of a mail.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Sender or subject of a mail in the list; bold while the mail is unread.
 */
public class MailItemTextView extends TextView {

    public MailItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnread(boolean unread) {
        // Builds from the current typeface, so the family is kept and only the bold style changes
        // on each call.
        setTypeface(Typeface.create(getTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL));
    }
}
