package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Marking is done on the stored messages (UpdateMailMessageFlag) and sent later by the offline
 * sync, which finds the marked messages by the operation's bit in their "changes" column: one bit
 * for the flag, one for the read state.
 */
public class MarkMessageCommand {

    public enum MARK_OPERATION {
        FLAG_SET(0), FLAG_UNSET(0), UNREAD_SET(1), UNREAD_UNSET(1);

        private final int mBitIndex;

        MARK_OPERATION(int bitIndex) {
            mBitIndex = bitIndex;
        }

        public int getBitIndex() {
            return mBitIndex;
        }

        /**
         * Sets the message's flag or read state; false when it already was so.
         */
        public boolean applyTo(MailMessage message) {
            boolean set = this == FLAG_SET || this == UNREAD_SET;
            boolean flag = this == FLAG_SET || this == FLAG_UNSET;
            if ((flag ? message.isFlagged() : message.isNew()) == set) {
                return false;
            }
            if (flag) {
                message.setFlagged(set);
            } else {
                message.setIsNew(set);
            }
            return true;
        }
    }
}
