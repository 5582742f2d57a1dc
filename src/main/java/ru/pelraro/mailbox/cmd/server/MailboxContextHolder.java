/*
 * Wraps one MailboxContext so server commands can take it as a constructor argument. Equality and
 * hash code come entirely from the wrapped context, and a null context is allowed.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

public class MailboxContextHolder {

    private final MailboxContext mMailboxContext;

    public MailboxContextHolder(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailboxContextHolder that = (MailboxContextHolder) o;

        // Two holders are equal when both contexts are null or when the contexts are equal by
        // their own equals.
        if (mMailboxContext != null ? !mMailboxContext.equals(that.mMailboxContext) : that.mMailboxContext != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mMailboxContext != null ? mMailboxContext.hashCode() : 0;
    }
}
