/*
 * Runs SimultaneousCommandGroup under Robolectric in two ways. In the first, two sync-request
 * commands run together, and the test checks three things: execute returns a map keyed by each
 * command with its result, the listener is told once per command, and the shadow content resolver
 * counted one sync request per account. In the second, one slow command runs on a separate
 * executor thread and is cancelled from the test thread while it sleeps. The group must then hand
 * back a cancelled result for it and mark the command cancelled.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestSyncCommand;

@RunWith(RobolectricTestRunner.class)
public class SimultaneousCommandGroupTest {

    /**
     * Builds a sync request for the given account under one fixed authority with an empty extras
     * bundle. The shadow status lookups below use the same authority string, so the two must
     * change together.
     */
    private static RequestSyncCommand syncOf(Account account) {
        return new RequestSyncCommand(new RequestSyncCommand.SyncParameters(account, "com.my.mailbox.offline", new Bundle()));
    }

    @Test
    public void gathersTheResultOfEachCommandAndTellsTheListener() {
        Account first = new Account("a@mail.example", "com.my.mail");
        Account second = new Account("b@mail.example", "com.my.mail");
        RequestSyncCommand firstSync = syncOf(first);
        RequestSyncCommand secondSync = syncOf(second);
        SimultaneousCommandGroup group = new SimultaneousCommandGroup(firstSync, secondSync);
        // Filled from the listener callback and checked with contains rather than by position,
        // since the two threads may finish in either order.
        final List<MailCommand<?, ?>> told = new ArrayList<>();
        group.setListener(new CommandResultListener() {
            @Override
            public <T> void onCommandDone(MailCommand<?, T> command, T result) {
                told.add(command);
            }
        });

        // The shadow keeps sync statuses in a plain map: made here, the two threads only count.
        ShadowContentResolver.getStatus(first, "com.my.mailbox.offline", true);
        ShadowContentResolver.getStatus(second, "com.my.mailbox.offline", true);

        Map<MailCommand<?, ?>, Object> results = group.execute();

        assertEquals(2, results.size());
        assertTrue(results.get(firstSync) instanceof CommandResult.FilterResponse);
        assertTrue(results.get(secondSync) instanceof CommandResult.FilterResponse);
        assertEquals(2, told.size());
        assertTrue(told.contains(firstSync) && told.contains(secondSync));
        // A syncRequests count of 1 for each account shows that each command asked for its own
        // account's sync exactly once.
        assertEquals(1, ShadowContentResolver.getStatus(first, "com.my.mailbox.offline").syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(second, "com.my.mailbox.offline").syncRequests);
    }

    @Test
    public void cancellingTheGroupReportsARunningCommandCancelledAtOnce() throws Exception {
        // Counted down inside onExecute, so cancel is called only once the command is really
        // running. Without it, cancel could come before the command starts, and the check would no
        // longer cover a running command.
        final CountDownLatch started = new CountDownLatch(1);
        MailCommand<Void, String> slow = new MailCommand<Void, String>(null) {
            @Override
            protected String onExecute() {
                started.countDown();
                try {
                    // The 5-second sleep outlasts the 1-second wait at the end, so a result that
                    // arrives in time must come from the cancel and not from the command
                    // finishing.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return "interrupted";
                }
                return "done";
            }
        };
        final SimultaneousCommandGroup group = new SimultaneousCommandGroup(slow);
        // execute blocks until the group is done, so it runs on its own thread and leaves the test
        // thread free to call cancel.
        Future<Map<MailCommand<?, ?>, Object>> results = Executors.newSingleThreadExecutor().submit(
                new Callable<Map<MailCommand<?, ?>, Object>>() {
                    @Override
                    public Map<MailCommand<?, ?>, Object> call() {
                        return group.execute();
                    }
                });
        assertTrue(started.await(5, TimeUnit.SECONDS));

        group.cancel();

        // The group's entry for the command must be ready within a second of cancel and be a
        // CancelledResult, whatever the sleeping command itself later returns.
        assertTrue(results.get(1, TimeUnit.SECONDS).get(slow) instanceof CommandResult.CancelledResult);
        assertTrue(slow.isCancelled());
    }
}
