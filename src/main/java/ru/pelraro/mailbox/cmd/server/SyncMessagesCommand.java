/*
 * Synchronises a slice of mail on the SYNC execution pool by handing the work to a
 * MailboxSyncCommand. The constructor builds that syncer from the Params' mailbox context, offset
 * and count, together with either the folder id or a RequestInitiator. onExecute runs the syncer
 * and returns its result, except that a FilterResponse is rebuilt around syncer.getResult().
 * Params carries the folder id, offset and count; a shorter constructor takes the folder from the
 * mailbox context. Equality and hashing cover all three values plus the holder, and the response
 * hook returns whatever processFolders gives.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.MailboxSyncCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SyncMessagesCommand")
@ExecutionPool(pool = ExecutionPool.Pool.SYNC)
public class SyncMessagesCommand extends ServerCommandBase {

    final private static Log log = Log.getLog(SyncMessagesCommand.class);
    /**
     * Built once in the constructor and shared by both constructors' paths, so every onExecute
     * call on this command reuses the same syncer instance.
     */
    private final MailboxSyncCommand syncer;

    public static class Params extends MailboxContextHolder {
        final long folderId;
        final int offset;
        final int count;


        /**
         * Creates parameters of SyncMessagesCommand with defined mailbox context and defined folder, offset and count
         *
         * @param mailboxContext
         *            mailbox context
         * @param folderId
         *            id of the folder to synchronize
         * @param offset
         *            load begining from offset
         * @param count
         *            mail count to sync
         */
        public Params(MailboxContext mailboxContext, long folderId, int offset, int count) {
            super(mailboxContext);
            this.folderId = folderId;
            this.offset = offset;
            this.count = count;
        }

        /**
         * Creates parameters of SyncMessagesCommand with defined mailbox context and default folder and defined offset and count
         *
         * @param mailboxContext
         *            mailbox context
         * @param offset
         *            load begining from offset
         * @param count
         *            mail count to sync
         */
        public Params(MailboxContext mailboxContext, int offset, int count) {
            super(mailboxContext);
            // The folder is read from the context once, so a later change to the context's folder
            // does not affect these parameters.
            this.folderId = mailboxContext.getFolderId();
            this.offset = offset;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            // Each of the three values must match; any difference makes two Params unequal even
            // when the mailbox contexts are equal.
            if (count != params.count) {
                return false;
            }
            if (folderId != params.folderId) {
                return false;
            }
            if (offset != params.offset) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the long into an int by XOR of its high and low halves; for folderId = (1L <<
            // 32) | 5 the XOR gives (1L << 32) | 4, and the cast keeps 4.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + offset;
            result = 31 * result + count;
            return result;
        }

        public long getFolderId() {
            return folderId;
        }

        public int getOffset() {
            return offset;
        }

        public int getCount() {
            return count;
        }
    }

    public SyncMessagesCommand(Context context, Params param) {
        super(context, param);
        // The folder id from Params selects what is synchronised, together with the offset and
        // count.
        syncer = new MailboxSyncCommand(context, param.getMailboxContext(),
                param.getFolderId(), param.getOffset(), param.getCount());
    }

    public SyncMessagesCommand(Context context, Params param, RequestInitiator initiator) {
        super(context, param);
        // The initiator takes the place of the folder id, so Params.folderId is not passed to the
        // syncer here, though equals and hashCode still include it.
        syncer = new MailboxSyncCommand(context, param.getMailboxContext(),
                initiator, param.getOffset(), param.getCount());
    }

    @Override
    protected CommandResult<?> onExecute() {
        final Object result = syncer.execute();
        // The syncer's own result object is not returned as is; a new FilterResponse is built
        // carrying syncer.getResult() as its value.
        if (result instanceof CommandResult.FilterResponse) {
            return new CommandResult.FilterResponse<>(syncer.getResult());
        }
        // Any other result is cast directly; a null passes through the cast, but a
        // non-CommandResult object would throw ClassCastException.
        return (CommandResult) result;
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // Delegates to processFolders so a subclass can supply folder parsing; in this class it
        // returns null.
        return processFolders(response);
    }

    protected List<MailBoxFolder> processFolders(Response response)
            throws PostExecuteException {
        return null;
    }

}
