/*
 * Checks the application's CommonDataManager through the instance that MailApplication hands out.
 * The first test records, in one list and in arrival order, what the context listeners and the
 * accounts resource observer are told as accounts and folders change. It then builds a second
 * DefaultDataManagerImpl from the account saved in the default shared preferences, to see what a
 * later start would load. The other two tests need the local mail server that AppRun starts, and
 * they wait for commands that finish off the main thread before asserting. tearDown stops the
 * server after every test, including the one that never starts it.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.AppRun;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.CommandResultListener;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The data manager's rules that the screens rest on: the current account and folder, and where
 * the results of a request reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDataManagerTest {

    private static final String ALICE = "alice@mail.example";
    private static final String BOB = "bob@mail.example";

    private final MailApplication mApp = (MailApplication) RuntimeEnvironment.getApplication();
    private final CommonDataManager mManager = mApp.getDataManager();

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void theAccountSignedInLastIsCurrentAtTheNextStartAndScreensHearOfEachSwitch() throws Exception {
        // Both listeners append here, so the final assertion checks the order of the two kinds of
        // notice against each other, not only their content.
        final List<String> told = new ArrayList<String>();
        mManager.addContextChangedListener(new DataManager.ContextChangedListener() {
            @Override
            public void onContextChanged(MailboxContext context) {
                // Each notice is the login, a slash and the folder id; after setFolderId(950L) on
                // ALICE it reads ALICE + "/950".
                told.add(context.getProfile().getLogin() + "/" + context.getFolderId());
            }
        });
        mManager.registerObserver(new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts") {
            @Override
            public void onChanged() {
                told.add("accounts");
            }
        });

        // Traced against the assertion below: this call yields "accounts" and then ALICE/0, so the
        // account list is told before the context and a newly set account starts at folder 0.
        // setFolderId adds only ALICE/950, and switching to BOB yields "accounts" and BOB/0 again.
        mManager.setAccount(new MailboxProfile(ALICE, "alice-secret"));
        mManager.setFolderId(950L);
        mManager.setAccount(new MailboxProfile(BOB, "bob-secret"));

        assertEquals(Arrays.asList("accounts", ALICE + "/0", ALICE + "/950", "accounts", BOB + "/0"), told);
        // Built from the preference value the way a fresh start would read it; the last account
        // set, not the first, must come back as current.
        CommonDataManager next = new DefaultDataManagerImpl(mApp, PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(MailApplication.PREF_KEY_CURRENT_ACCOUNT, null));
        assertEquals(BOB, next.getMailboxContext().getProfile().getLogin());
        // getAccounts keeps both accounts, in the order they were set.
        assertEquals(ALICE, next.getAccounts().get(0).getLogin());
        assertEquals(BOB, next.getAccounts().get(1).getLogin());
    }

    @Test
    public void eachPartOfASearchIsToldOnTheMainThread() throws Exception {
        AppRun.startServer();
        // The account is registered with the system AccountManager as well as being made current
        // in the data manager.
        AccountManager.get(mApp).addAccountExplicitly(new Account(ALICE, "com.my.mail"), "alice-secret", null);
        mManager.setAccount(new MailboxProfile(ALICE, "alice-secret"));

        final List<String> heard = new ArrayList<String>();
        final boolean[] done = {false};
        // The listener records each command's class name and whether it ran on the main looper;
        // the callback only flags that the whole search has finished.
        mManager.searchMailMessages(null, MailboxSearch.forText("lunch"), 0, 60, new CommandResultListener() {
            @Override
            public <T> void onCommandDone(MailCommand<?, T> command, T result) {
                heard.add(command.getClass().getSimpleName() + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
            }
        }, new AsyncCommandRunner.CommandCallback() {
            @Override
            public void onCommandComplete(MailCommand command) {
                done[0] = true;
            }
        });
        // Results arrive from other threads as tasks for the main looper, which Robolectric runs
        // only when idled; this polls up to 500 times at 20 ms each, about ten seconds.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(done[0]);
        // Exactly two results are expected, the local search and the server search, each handed
        // over on the main thread.
        assertEquals(2, heard.size());
        assertTrue(heard.containsAll(Arrays.asList("SearchLocalCommand on main", "SearchMailsCommand on main")));
    }

    /** No screen lists the filters yet; the app's data manager reads them as a screen would. */
    @Test
    public void theAccountsFiltersAreListedAsTheServerGaveThem() throws Exception {
        AppRun.startServer();
        // Signing in through the launched app gives the manager an account the server knows.
        AppRun.signIn(AppRun.launch(), ALICE, "alice-secret");
        final boolean[] done = {false};
        mManager.refreshFilters(null, ALICE, new AsyncCommandRunner.CommandCallback() {
            @Override
            public void onCommandComplete(MailCommand command) {
                done[0] = true;
            }
        });
        AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });

        // getFilters reads what refreshFilters stored for the account; the destination folder name
        // is resolved with the app context.
        List<Filter> filters = mManager.getFilters(ALICE);
        assertEquals(1, filters.size());
        assertEquals("Archive", filters.get(0).getDestFolderName(mApp));
    }
}
