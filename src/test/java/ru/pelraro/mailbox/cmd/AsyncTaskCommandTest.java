/*
 * Wraps a CommandBatch of two sync requests in AsyncTaskCommand and overrides the completion hook
 * to set completed. execute() returns before the batch runs in the background, and the hook is
 * delivered through the main looper, which the loop pumps for up to about 5 s. Both commands get a
 * result, and the second account's sync is requested.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestSyncCommand;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskCommandTest {

    /**
     * Set only by the completion hook.
     */
    private boolean completed;

    @Test
    public void runsTheWrappedBatchInTheBackgroundThenCompletesOnTheMainThread() throws InterruptedException {
        final Account first = new Account("a@mail.example", "com.my.mail");
        final Account second = new Account("b@mail.example", "com.my.mail");
        final RequestSyncCommand firstSync = new RequestSyncCommand(new RequestSyncCommand.SyncParameters(first, "com.my.mailbox.offline", new Bundle()));
        final RequestSyncCommand secondSync = new RequestSyncCommand(new RequestSyncCommand.SyncParameters(second, "com.my.mailbox.offline", new Bundle()));
        AsyncTaskCommand command = new AsyncTaskCommand(new CommandBatch() {
            {
                addCommand(firstSync);
                addCommand(secondSync);
            }
        }) {
            @Override
            protected void onAsyncCommandCompleted() {
                completed = true;
            }
        };

        // execute() hands back null because the work is still running.
        assertEquals(null, command.execute());
        for (int i = 0; i < 500 && !completed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(completed);
        // Once the hook has run, the command no longer reports itself running.
        assertFalse(command.isAsyncCmdRunning());
        assertTrue(firstSync.getResult() instanceof CommandResult.FilterResponse);
        assertTrue(secondSync.getResult() instanceof CommandResult.FilterResponse);
        // The second account's sync request shows the batch ran on past its first command.
        assertEquals(1, ShadowContentResolver.getStatus(second, "com.my.mailbox.offline").syncRequests);
    }
}
