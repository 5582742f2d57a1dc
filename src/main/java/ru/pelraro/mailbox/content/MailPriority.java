/*
 * Pairs each priority with whether the list shows a marker and which drawable it uses.
 */
package ru.pelraro.mailbox.content;

import com.my.mail.R;

/**
 * Importance of a message; the list marks only important mail.
 */
public enum MailPriority {
    /**
     * NORMAL carries 0 as its resource id, meaning no icon, so check isIconVisible before using
     * the id.
     */
    NORMAL(false, 0),
    HIGH(true, R.drawable.ic_mail_important);

    private final boolean mIconVisible;
    private final int mIconImageResId;

    MailPriority(boolean iconVisible, int iconImageResId) {
        mIconVisible = iconVisible;
        mIconImageResId = iconImageResId;
    }

    public boolean isIconVisible() {
        return mIconVisible;
    }

    public int getIconImageResId() {
        return mIconImageResId;
    }
}
