/*
 * Exercises MailboxAccessChecker's two chained checks: checkAuthorizedAccess, whose result then
 * runs checkFolderAccess on the given folders. A refusal is an AccessibilityException. The tests
 * pass it a recording Screen delegate through notifyDelegate and read which request it made: a
 * sign-in for an account, or a password for one folder. The account check follows a user-data mark
 * on the system account. The folder check follows each folder's stored access type and the
 * unlocked folder ids kept in one BaseMailboxContext.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@RunWith(RobolectricTestRunner.class)
public class MailboxAccessCheckerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Records what a refusal asks the screen to show.
     */
    private static class Screen implements AccessibilityErrorDelegate {
        /**
         * Starts as "none" so that a sign-in request with a null account can be told apart from no
         * request at all.
         */
        String signIn = "none";
        MailBoxFolder folderPassword;

        @Override
        public void onAuthAccessDenied(String account, AccessCallBack callBack) {
            signIn = account;
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
            folderPassword = folder;
        }
    }

    /**
     * Runs both checks and fails the test if nothing is thrown; the delegate gets a null callback,
     * which the recording Screen never uses.
     */
    private Screen refusal(MailboxAccessChecker checker, MailBoxFolder... folders) {
        Screen screen = new Screen();
        try {
            checker.checkAuthorizedAccess().checkFolderAccess(folders);
            fail("access was let through");
        } catch (AccessibilityException e) {
            e.notifyDelegate(screen, null);
        }
        return screen;
    }

    /**
     * Inserts the row with raw SQL and reads it back through the ORMLite DAO, so the folder object
     * carries what the checker reads from storage. The tests pass access type 0 for a folder that
     * opens and 1 for one that is refused until unlocked.
     */
    private MailBoxFolder storedFolder(long id, int accessType) throws Exception {
        Dao<MailBoxFolder, Integer> folders = MailContentProvider.getFoldersDao(mContext);
        folders.executeRaw("INSERT INTO folder (_id, account, name, access_type) VALUES (?, ?, ?, ?)",
                String.valueOf(id), "alice@mail.example", "Folder " + id, String.valueOf(accessType));
        return folders.queryForEq("_id", id).get(0);
    }

    @Test
    public void refusesWithoutAccountAndAsksForOne() {
        Screen screen = refusal(new MailboxAccessChecker(mContext, new BaseMailboxContext(null)));
        // With no profile in the context, the delegate is asked to sign in with a null account.
        assertNull(screen.signIn);
    }

    @Test
    public void refusesAccountWhoseSessionWasRefusedUntilItSignsInAgain() throws Exception {
        Account account = new Account("alice@mail.example", "com.my.mail");
        AccountManager manager = AccountManager.get(mContext);
        manager.addAccountExplicitly(account, "alice-secret", null);
        MailboxAccessChecker checker = new MailboxAccessChecker(mContext,
                new BaseMailboxContext(new MailboxProfile("alice@mail.example", null)));
        // Passes while the account carries no mark.
        checker.checkAuthorizedAccess();

        // The same checker refuses once the mark is set and passes once it is cleared again, so
        // the mark is looked up on each check.
        manager.setUserData(account, "key_unauthorized", "value_unauthorized");
        assertEquals("alice@mail.example", refusal(checker).signIn);

        manager.setUserData(account, "key_unauthorized", null);
        checker.checkAuthorizedAccess();
    }

    @Test
    public void refusesPasswordFolderUntilUnlockedInThisContext() throws Exception {
        MailboxProfile profile = new MailboxProfile("alice@mail.example", null);
        BaseMailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(mContext, context);
        MailBoxFolder inbox = storedFolder(0L, 0);
        MailBoxFolder locked = storedFolder(7L, 1);
        // A null entry among the folders is let through.
        checker.checkAuthorizedAccess().checkFolderAccess(inbox, null);

        Screen screen = refusal(checker, inbox, locked);
        assertSame(locked, screen.folderPassword);
        // A folder refusal asks only for the folder's password, never for a sign-in.
        assertEquals("none", screen.signIn);

        // Unlocks by folder id, and only in this context.
        context.addFolderLogin(7L);
        checker.checkAuthorizedAccess().checkFolderAccess(inbox, locked);
        // another context of the same account has not unlocked it
        refusal(new MailboxAccessChecker(mContext, new BaseMailboxContext(profile)), locked);

        // Clearing the context's unlocked ids locks the folder again.
        context.clearFolderLogins();
        refusal(checker, locked);
    }
}
