/*
 * Posts message ids together with a flagged or unread value chosen from a MARK_OPERATION. The enum
 * also applies the same change to a stored MailMessage, and gives the bit index its kind uses.
 * Params set exactly one of the two values and leave the other null, so one request changes one
 * attribute.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a mark of messages to the server. Marking is done on the stored messages first
 * (UpdateMailMessageFlag) and sent later by the offline sync (OfflineSyncCommand), which finds the
 * marked messages by the operation's bit in their "changes" column: one bit for the flag, one for
 * the read state.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "messages", "mark"})
public class MarkMessageCommand extends MailboxServerCommand<MarkMessageCommand.Params, EmptyResult> {

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }

    public static class Params extends MailboxContextHolder {
        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] mIds;
        @Param(method = HttpMethod.POST)
        private final String flagged;
        @Param(method = HttpMethod.POST)
        private final String unread;

        public Params(MailboxContext mailboxContext, MARK_OPERATION operation, String[] ids) {
            super(mailboxContext);
            mIds = ids;
            // SET operations send "1" and UNSET ones "0", e.g. UNREAD_UNSET gives unread "0" and
            // flagged null.
            String value = operation == MARK_OPERATION.FLAG_SET || operation == MARK_OPERATION.UNREAD_SET ? "1" : "0";
            // Bit index 0 selects flagged and 1 selects unread; changing both needs two commands.
            flagged = operation.getBitIndex() == 0 ? value : null;
            unread = operation.getBitIndex() == 1 ? value : null;
        }
    }

    public enum MARK_OPERATION {
        /**
         * Set and unset of one kind share a bit, so both map to the same field and the same change
         * bit.
         */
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
            // Compares the current value with the target, e.g. FLAG_SET on an already flagged
            // message returns false and changes nothing.
            if ((flag ? message.isFlagged() : message.isNew()) == set) {
                return false;
            }
            if (flag) {
                message.setFlagged(set);
            } else {
                // isNew holds the unread state, the same field parseHeader fills from unread.
                message.setIsNew(set);
            }
            return true;
        }
    }
}
