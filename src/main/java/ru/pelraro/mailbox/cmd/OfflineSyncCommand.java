/*
 * Runs the sync as a chain inside CompositeCommand. When each select finishes, onExecuteCommand
 * queues that bit's server requests and then the next select, so the bits run strictly in order.
 * Each request is paired with a clear command in mClears, and the clear is queued only after that
 * request's result passes statusOK.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The offline sync of one account: sends the marks and moves made in the store, found by their
 * bits in the "changes" column, to the server one kind after another, and clears the bit on the
 * messages whose request the server took. Refused changes stay marked for the next sync.
 */
public class OfflineSyncCommand extends CompositeCommand {

    /**
     * The flag and the read state (MARK_OPERATION's bits), then the move types: 2 to or out of
     * spam, 4 a move.
     */
    private static final int[] CHANGE_BITS = {0, 1, 2, 4};

    /**
     * An identity map, because the keys are command objects matched by reference. A pair leaves
     * the map when its clear is queued and stays when the request failed.
     */
    private final Map<MailCommand<?, ?>, MailCommand<?, ?>> mClears = new IdentityHashMap<>();
    /**
     * Index into CHANGE_BITS of the select whose result arrives next; it advances only when a
     * select finishes.
     */
    private int mStep;

    public OfflineSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new SelectChangedMailsCommand(context, new SelectChangedMailsCommand.Params(mailboxContext, CHANGE_BITS[0])));
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectChangedMailsCommand) {
            // Selects run one at a time and in order, so before the increment CHANGE_BITS[mStep]
            // is the finished select's bit.
            int bit = CHANGE_BITS[mStep++];
            // One request per state the messages are in now: flagged or not, unread or not, their folder.
            Map<Object, List<String>> groups = new LinkedHashMap<>();
            // A null result counts as no changed mails: no requests are queued for this bit, but
            // the next select still is.
            for (MailMessage mail : result == null ? new ArrayList<MailMessage>()
                    : ((SelectChangedMailsCommand.ChangedMailsResult) result).getMails()) {
                // Bits 0 and 1 group by a Boolean, the other bits by the folder value. For
                // example, with bit 0, three flagged and two unflagged mails give two groups and
                // so two requests.
                Object state = bit == 0 ? (Object) mail.isFlagged() : bit == 1 ? (Object) mail.isNew() : (Object) mail.getFolder();
                if (!groups.containsKey(state)) {
                    groups.put(state, new ArrayList<String>());
                }
                groups.get(state).add(mail.getId());
            }
            for (Map.Entry<Object, List<String>> group : groups.entrySet()) {
                String[] ids = group.getValue().toArray(new String[0]);
                MailCommand<?, ?> request = createRequest(bit, group.getKey(), ids);
                mClears.put(request, new ClearMessagesChangesFlagCommand(mContext,
                        new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), bit, ids)));
                addCommand(request);
            }
            // After the last bit no select is added, so the sync ends once the queued requests and
            // clears have run.
            if (mStep < CHANGE_BITS.length) {
                addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), CHANGE_BITS[mStep])));
            }
        } else if (mClears.containsKey(command) && ServerCommandBase.statusOK(result)) {
            addCommand(mClears.remove(command));
        }
        return result;
    }

    /**
     * Bit 0 maps the group's flag state to FLAG_SET or FLAG_UNSET, and bit 1 maps the unread state
     * to UNREAD_SET or UNREAD_UNSET. Every case not caught below becomes a move to the group's
     * folder.
     */
    private MailCommand<?, ?> createRequest(int bit, Object state, String[] ids) {
        if (bit == 0) {
            return new MarkMessageCommand(mContext, new MarkMessageCommand.Params(getMailboxContext(),
                    (Boolean) state ? MarkMessageCommand.MARK_OPERATION.FLAG_SET : MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, ids));
        } else if (bit == 1) {
            return new MarkMessageCommand(mContext, new MarkMessageCommand.Params(getMailboxContext(),
                    (Boolean) state ? MarkMessageCommand.MARK_OPERATION.UNREAD_SET : MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, ids));
        } else if (bit == 2 && (Long) state == 950L) {
            return new SpamAbuse(mContext, new SpamAbuse.Params(getMailboxContext(), ids));
        }
        return new MoveMessageCommand(mContext, new MoveMessageCommand.Params(getMailboxContext(), (Long) state, ids));
    }
}
