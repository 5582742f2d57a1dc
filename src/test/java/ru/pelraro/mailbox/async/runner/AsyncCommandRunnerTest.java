/*
 * Checks the AsyncCommandRunner singleton with RequestSyncCommand as the sample command, so each
 * run can be seen as a sync request in ShadowContentResolver. The callback records the command and
 * the thread it ran on, and awaitCallback pumps the main looper until the callback fires. The
 * runner is shared, so the second test turns stopped off again at the end.
 */
package ru.pelraro.mailbox.async.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestSyncCommand;

@RunWith(RobolectricTestRunner.class)
public class AsyncCommandRunnerTest {

    private MailCommand told;
    /**
     * Set by the callback and read by the test after awaitCallback.
     */
    private Thread toldOn;

    private final AsyncCommandRunner.CommandCallback callback = new AsyncCommandRunner.CommandCallback() {
        @Override
        public void onCommandComplete(MailCommand command) {
            told = command;
            toldOn = Thread.currentThread();
        }
    };

    private void awaitCallback() throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s; a callback posted to the main thread runs
        // only when the looper is idled.
        for (int i = 0; i < 500 && told == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsTheCommandOnItsPoolAndTellsTheCallbackOnTheMainThread() throws InterruptedException {
        Account account = new Account("a@mail.example", "com.my.mail");
        RequestSyncCommand sync = new RequestSyncCommand(new RequestSyncCommand.SyncParameters(account, "com.my.mailbox.offline", new Bundle()));

        AsyncCommandRunner.getInstance().execute(sync, callback);
        awaitCallback();

        assertSame(sync, told);
        assertSame(Looper.getMainLooper().getThread(), toldOn);
        assertFalse(sync.isCancelled());
        assertTrue(sync.getResult() instanceof CommandResult.FilterResponse);
        // One sync request shows the command really ran.
        assertEquals(1, ShadowContentResolver.getStatus(account, "com.my.mailbox.offline").syncRequests);
    }

    @Test
    public void stoppedRunnerHoldsCommandsAndCancelAllMakesThemFinishUnrun() throws InterruptedException {
        Account account = new Account("a@mail.example", "com.my.mail");
        RequestSyncCommand sync = new RequestSyncCommand(new RequestSyncCommand.SyncParameters(account, "com.my.mailbox.offline", new Bundle()));
        AsyncCommandRunner runner = AsyncCommandRunner.getInstance();
        // While stopped, the runner holds new commands instead of running them.
        runner.setStopped(true);
        runner.execute(sync, callback);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // After 50 ms and an idle pass there is still no callback, so the command is being held.
        assertEquals(null, told);

        // cancelAll comes before the runner is started again, so the held command is cancelled
        // before it can run; the callback still fires for it.
        runner.cancelAll();
        runner.setStopped(false);
        awaitCallback();

        assertSame(sync, told);
        assertTrue(sync.isCancelled());
        assertEquals(null, sync.getResult());
        // There is no sync status at all for the account, so no sync was ever requested.
        assertEquals(null, ShadowContentResolver.getStatus(account, "com.my.mailbox.offline", false));
    }
}
