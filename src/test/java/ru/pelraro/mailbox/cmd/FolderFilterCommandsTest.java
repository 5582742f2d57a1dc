/*
 * Runs folder and filter commands through the same command groups the app builds, against the
 * local server that AppRun starts before each test and stops after it. Every test signs Alice in
 * first, so her session token is in the account manager before any command runs. The private
 * helpers share one mailbox context and read results back through the content provider's DAOs, so
 * assertions see what the commands stored locally. The folder-login test depends on that shared
 * context, because the login state it checks lives on mMailbox between commands.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.pelraro.AppRun.ALICE;
import static ru.pelraro.AppRun.ALICE_PASSWORD;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.ClearFolderLoginsCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

/**
 * The folder and filter jobs, run as DefaultDataManagerImpl and the screens build their commands,
 * against the mail API stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFilterCommandsTest {

    /**
     * Robolectric's application context; the DAOs and the account manager used by the helpers all
     * hang off it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Used only to overwrite Alice's stored token, which makes the next server command run without
     * a valid session.
     */
    private final AccountManager mAccounts = AccountManager.get(mContext);
    private final Account mAlice = new Account(ALICE, "com.my.mail");
    /**
     * One context for the whole test, so a folder login or the current folder set by one command
     * is still there for the next.
     */
    private final BaseMailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(ALICE, null));

    @Before
    public void setUp() throws Exception {
        // The server must be running before sign-in, because signIn posts to it and stores the
        // returned token.
        AppRun.startServer();
        AppRun.signIn(ALICE, ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * As DefaultDataManagerImpl.createFolder, updateFolder and deleteFolder: the server command,
     * then a sync of the folders.
     */
    private CommandResult<?> withFolderSync(CommandGroup<?> group, MailCommand<?, ?> command) {
        // The server command is added before the folder sync, so the sync already reflects the
        // create, rename or delete when the test reads the local store.
        group.addCommand(command);
        group.addCommand(new SyncMessagesCommand(mContext, new SyncMessagesCommand.Params(mMailbox, 0L, 0, 0)));
        // The group's result is the member matching its type argument, so the caller receives the
        // folder command's result and not the sync's.
        return (CommandResult<?>) group.execute();
    }

    private MailBoxFolder storedFolder(long id) throws Exception {
        // Filters on account as well as id, so rows stored for another login never match.
        return MailContentProvider.getFoldersDao(mContext).queryBuilder().where()
                .eq("account", ALICE).and().eq("_id", id).queryForFirst();
    }

    private List<MailMessage> stored(long folderId) throws Exception {
        return MailContentProvider.getMailsDao(mContext).queryBuilder().where()
                .eq("account", ALICE).and().eq("mFolder", folderId).query();
    }

    private CommandResult<?> sync(long folderId) {
        // The extra numbers in Params are passed through unchanged; folder 0 alone here and in
        // withFolderSync decides what gets synced.
        return (CommandResult<?>) CompositeCommand.createRequest(mContext, mMailbox, new SyncMessagesCommand(mContext,
                new SyncMessagesCommand.Params(mMailbox, folderId, 0, 60))).execute();
    }

    @Test
    public void aFolderIsCreatedRenamedAndDeletedAndATakenNameIsRefused() throws Exception {
        CommandResult<?> created = withFolderSync(new CommandGroup<CreateFolder>(mContext, mMailbox) {},
                new CreateFolder(mContext, new CreateFolder.Params(mMailbox, "Travel")));
        // A successful create carries the new folder's id as its data, and that id is used to find
        // the stored row.
        long id = (Long) created.getData();
        assertEquals("Travel", storedFolder(id).getName());

        // The server already holds a folder named "projects", so this create is answered with a
        // server error instead of an id.
        CommandResult<?> taken = withFolderSync(new CommandGroup<CreateFolder>(mContext, mMailbox) {},
                new CreateFolder(mContext, new CreateFolder.Params(mMailbox, "projects")));
        assertTrue(taken instanceof CommandResult.ServerErrorResponse);

        assertTrue(ServerCommandBase.statusOK(withFolderSync(new CommandGroup<UpdateFolder>(mContext, mMailbox) {},
                new UpdateFolder(mContext, new UpdateFolder.Params(mMailbox, id, "Trips")))));
        // Reading the row again only sees the new name because the sync in withFolderSync ran
        // after the rename.
        assertEquals("Trips", storedFolder(id).getName());

        assertTrue(ServerCommandBase.statusOK(withFolderSync(new CommandGroup<DeleteFolder>(mContext, mMailbox) {},
                new DeleteFolder(mContext, new DeleteFolder.Params(mMailbox, id)))));
        // A null row shows the folder sync removed the local copy once the server deleted it.
        assertNull(storedFolder(id));
    }

    /**
     * As FolderLoginDialog and DefaultDataManagerImpl.loginInFolder, then
     * BaseMailActivity.clearFolderLogins.
     */
    @Test
    public void aPasswordFolderOpensWithItsPasswordOnlyUntilTheLoginsAreCleared() throws Exception {
        // Syncing folder 0 first stores the folder list, so storedFolder(2) finds the password
        // folder.
        sync(0);
        MailBoxFolder locked = storedFolder(2);
        MailboxAccessChecker checker = new MailboxAccessChecker(mContext, mMailbox);

        // A wrong password returns an error result and records no login, so the access check below
        // still throws.
        CommandResult<?> wrong = login("sesame");
        assertTrue(wrong instanceof CommandResult.ErrorResult);
        try {
            checker.checkFolderAccess(locked);
            fail();
        } catch (AccessibilityException expected) {
        }

        // After the correct password the checker passes on the same context, and folder 2 can be
        // synced.
        assertTrue(ServerCommandBase.statusOK(login("open-sesame")));
        checker.checkFolderAccess(locked);
        assertTrue(ServerCommandBase.statusOK(sync(2)));
        assertEquals("Door code", stored(2).get(0).getSubject());

        // The local logins are cleared first and the server-side logins after that; the sync of
        // folder 2 that follows is then refused again.
        mMailbox.clearFolderLogins();
        CompositeCommand.createRequest(mContext, mMailbox,
                new ClearFolderLoginsCommand(mContext, new MailboxContextHolder(mMailbox))).execute();
        assertTrue(sync(2) instanceof CommandResult.ErrorResult);
    }

    private CommandResult<?> login(String password) {
        // The context folder is set to 2 before the command is built, in the same order as the
        // login dialog path.
        mMailbox.setFolder(2);
        FolderLoginCommand command = new FolderLoginCommand(mContext,
                new FolderLoginCommand.Params(mMailbox, new ru.pelraro.mailbox.FolderLoginCommand(2, password)));
        // The empty body makes an anonymous subclass; the group with only this member returns the
        // login command's result.
        return (CommandResult<?>) new CommandGroup<FolderLoginCommand>(mContext, mMailbox, new MailCommand[] {command}) {}.execute();
    }

    @Test
    public void cleaningAFolderEmptiesItOnTheServerAndHereButNotWithoutASession() throws Exception {
        sync(1);
        // A token the server does not accept, so the clean is refused and the one stored message
        // in folder 1 stays.
        mAccounts.setAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE, "expired");
        Object refused = new CleanFolderCommand(mContext, mMailbox, 1).execute();
        assertTrue(refused instanceof CommandResult.AccessDeniedResult);
        assertEquals(1, stored(1).size());

        // With a fresh token the clean goes through and empties folder 1 here; the sync after it
        // shows the server emptied the folder too, since no message comes back.
        AppRun.signIn(ALICE, ALICE_PASSWORD);
        new CleanFolderCommand(mContext, mMailbox, 1).execute();
        assertTrue(stored(1).isEmpty());
        sync(1);
        assertTrue(stored(1).isEmpty());
    }

    private List<Filter> storedFilters() throws Exception {
        return MailContentProvider.getFilterDao(mContext).queryForEq("account", ALICE);
    }

    /**
     * As DefaultDataManagerImpl.createFilter, updateFilter and deleteFilter.
     */
    @Test
    public void aFilterIsAddedEditedAndDeletedAndASenderTakenByAnotherFilterIsRefused() throws Exception {
        sync(0);
        // The arguments are the sender list, the destination folder id and the mark-as-read flag,
        // as the edit below shows by setting 500009 and true.
        FilterParameters carol = new FilterParameters(Arrays.asList("carol@partner.example"), 1, false);
        AddFilterSequence add = new AddFilterSequence(mContext, mMailbox, carol);
        Object added = add.execute();
        String id = ((AddFilterCommand.FilterResult) ((CommandResult<?>) added).getData()).getFilterId();
        // The first filter for carol is new, so the sequence does not report an existing filter.
        assertFalse(add.isFilterExisting());

        // Carol is already covered by the filter just added, so this second filter is reported as
        // existing even though it also names another sender.
        AddFilterSequence again = new AddFilterSequence(mContext, mMailbox,
                new FilterParameters(Arrays.asList("news@news.example", "carol@partner.example"), 0, true));
        again.execute();
        assertTrue(again.isFilterExisting());

        FilterUpdateCommand edit = new FilterUpdateCommand(mContext, mMailbox,
                new FilterParameters(Arrays.asList("carol@partner.example", "dave@partner.example"), 500009, true), id);
        edit.execute();
        assertEquals(id, edit.getFilterId());
        // Two filters remain after the edit: the one the account already had and the edited one.
        // The edit changed the existing filter and added no row.
        List<Filter> filters = storedFilters();
        assertEquals(2, filters.size());
        Filter edited = filters.get(1);
        assertEquals("Archive", edited.getDestFolderName(mContext));
        assertTrue(edited.isRead());
        // The second sender condition holds the newly added address, in the order given to
        // FilterParameters.
        assertEquals("dave@partner.example", edited.getFrom().toArray(new ru.pelraro.mailbox.FilterCondition[0])[1].getValue());

        CommandGroup<DeleteFilter> delete = new CommandGroup<DeleteFilter>(mContext, mMailbox) {};
        delete.addCommand(new DeleteFilter(mContext, new DeleteFilter.Params(mMailbox, id)));
        // RefreshFiltersCommand reloads the filter list after the delete, so only one filter is
        // left in the store.
        delete.addCommand(new RefreshFiltersCommand(mContext, mMailbox));
        assertTrue(ServerCommandBase.statusOK(delete.execute()));
        assertEquals(1, storedFilters().size());
    }

    @Test
    public void aFilterPastTheAccountsLimitIsRefusedAsOverLimit() {
        AddFilterSequence add = null;
        // i is the number of filters the account would hold after the add, starting at 2 because
        // it already holds one. Only the add that would bring the total to 11 reports over limit.
        for (int i = 2; i <= 11; i++) {
            add = new AddFilterSequence(mContext, mMailbox,
                    new FilterParameters(Arrays.asList("sender" + i + "@mail.example"), 0, false));
            add.execute();
            assertEquals(i == 11, add.isOverLimit());
        }
        // The refused add returns an AuthResult.
        assertTrue(add.getResult() instanceof CommandResult.AuthResult);
    }
}
