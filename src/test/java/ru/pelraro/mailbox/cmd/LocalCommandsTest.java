/*
 * Runs database-only commands against Robolectric's store, with no server, and checks the row
 * values and per-folder counts they leave behind. setUp registers Alice's account and stores two
 * folders and two unread messages. Folder 0 counts those messages as 2 total and 2 unread, and
 * folder 500009 is empty. The tests then mark, move, search, clean and replace rows, and check
 * both the rows and the counters. The unread total is also kept as account user data, which is why
 * an account must exist before any command runs.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand.MARK_OPERATION;
import ru.pelraro.mailbox.cmd.server.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

@RunWith(RobolectricTestRunner.class)
public class LocalCommandsTest {

    /**
     * The login used both for the account and for the account column of every stored row.
     */
    private static final String LOGIN = "alice@mail.example";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Dao<MailMessage, Integer> mMails = MailContentProvider.getMailsDao(mContext);
    private final Dao<MailBoxFolder, Integer> mFolders = MailContentProvider.getFoldersDao(mContext);
    /**
     * The profile is built with an empty second argument; no command in these tests talks to a
     * server.
     */
    private final MailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN, ""));

    @Before
    public void setUp() throws SQLException {
        // The account has to exist because the commands write the "unread_count" user data onto
        // it.
        AccountManager.get(mContext).addAccountExplicitly(new Account(LOGIN, "com.my.mail"), "", null);
        // The counts match the two unread messages stored below, so a later change in the counts
        // comes from a command and not from setup.
        folder(0L, 2, 2);
        folder(500009L, 0, 0);
        mail("1", "Bob <bob@mail.example>", "lunch on friday");
        mail("2", "Carol <carol@mail.example>", "report");
    }

    private void folder(long id, int messages, int unread) throws SQLException {
        MailBoxFolder folder = new MailBoxFolder("f" + id, id);
        folder.setAccountName(LOGIN);
        folder.setMessagesCount(messages);
        folder.setUnreadCount(unread);
        mFolders.create(folder);
    }

    private void mail(String id, String from, String subject) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(LOGIN);
        message.setFromFull(from);
        message.setSubject(subject);
        message.setIsNew(true);
        mMails.create(message);
    }

    private MailBoxFolder storedFolder(long id) throws SQLException {
        // Matched by both id and account, since folder ids are only unique within one account.
        return mFolders.queryBuilder().where().eq("_id", id).and().eq("account", LOGIN).queryForFirst();
    }

    private String unreadUserData() {
        return AccountManager.get(mContext).getUserData(new Account(LOGIN, "com.my.mail"), "unread_count");
    }

    private List<String> changed(int bit) {
        // Returns the ids of the messages whose change bit at the given index is set. These are
        // the local changes still waiting to be sent.
        return ((SelectChangedMailsCommand.ChangedMailsResult) new SelectChangedMailsCommand(mContext,
                new SelectChangedMailsCommand.Params(mMailbox, bit)).execute()).getIds();
    }

    @Test
    public void markingReadSetsTheChangeBitAndCountsUntilTheSyncClearsIt() throws SQLException {
        String[] ids = {"1", "2"};
        new UpdateMailMessageFlag(mContext, new UpdateMailMessageFlag.Params(mMailbox, MARK_OPERATION.UNREAD_UNSET, ids)).execute();
        // marking read again changes nothing and counts nothing
        new UpdateMailMessageFlag(mContext, new UpdateMailMessageFlag.Params(mMailbox, MARK_OPERATION.UNREAD_UNSET, ids)).execute();

        assertEquals(0, storedFolder(0L).getUnreadMessagesCount());
        assertEquals("0", unreadUserData());
        int bit = MARK_OPERATION.UNREAD_UNSET.getBitIndex();
        // Both messages carry the unread-unset bit, while the bit for another operation stays
        // clear.
        assertEquals(Arrays.asList("1", "2"), changed(bit));
        assertTrue(changed(MARK_OPERATION.FLAG_SET.getBitIndex()).isEmpty());

        // Clearing the bit for these ids empties the change list. The message also stays no longer
        // new, as the mark left it.
        new ClearMessagesChangesFlagCommand(mContext, new ClearMessagesChangesFlagCommand.Params(mMailbox, bit, ids)).execute();
        assertTrue(changed(bit).isEmpty());
        assertFalse(mMails.queryForAll().get(0).isNew());
    }

    @Test
    public void moveTakesCountsAlongAndMarksTheTargetFolderForReload() throws SQLException {
        // Moves message 2 from folder 0 to folder 500009. The counts travel with it: folder 0
        // drops to 1 total and 1 unread, and the target's unread count rises from 0 to 1.
        new UpdateMailMessageMove(mContext, new UpdateMailMessageMove.Params(mMailbox, 500009L, 4, new String[]{"2"})).execute();

        assertEquals(1, storedFolder(0L).getMessagesCount());
        assertEquals(1, storedFolder(0L).getUnreadMessagesCount());
        assertEquals(1, storedFolder(500009L).getUnreadMessagesCount());
        // The account's unread total is the sum over folders, 1 + 1 = 2, so moving a message
        // leaves it unchanged.
        assertEquals("2", unreadUserData());
        // Folder 500009 is flagged for reload, so SelectFolderIdsCommand lists it.
        assertEquals(Arrays.asList(500009L), new SelectFolderIdsCommand(mContext, mMailbox).execute().getFolderIds());
    }

    @Test
    public void searchLocalFindsBySenderAndNotAnAbsentWord() {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> bySender = new SearchLocalCommand(mContext,
                new SearchLocalCommand.Params(mMailbox, MailboxSearch.forSender("bob"), 0, 20)).execute();
        assertEquals(1, bySender.getCount());
        assertEquals("1", bySender.getList().get(0).getId());

        AsyncDbHandler.CommonResponse<MailMessage, Integer> absent = new SearchLocalCommand(mContext,
                new SearchLocalCommand.Params(mMailbox, MailboxSearch.forText("invoice"), 0, 20)).execute();
        // A search with no match still succeeds, with a count of 0 rather than a failed response.
        assertFalse(absent.isFailed());
        assertEquals(0, absent.getCount());
    }

    @Test
    public void groupRunsItsMembersInOrderAndKeepsTheResultOfItsType() {
        // Members run in array order, so message 2 is flagged before the search over virtual
        // folder -3 runs. The group returns the search's response because its type argument is
        // SearchLocalCommand.
        CommandGroup<SearchLocalCommand> group = new CommandGroup<SearchLocalCommand>(mContext, mMailbox, new MailCommand[]{
                new UpdateMailMessageFlag(mContext, new UpdateMailMessageFlag.Params(mMailbox, MARK_OPERATION.FLAG_SET, new String[]{"2"})),
                new SearchLocalCommand(mContext, new SearchLocalCommand.Params(mMailbox, MailboxSearch.forVirtualFolder(-3L), 0, 20))}) {
        };

        AsyncDbHandler.CommonResponse<?, ?> result = (AsyncDbHandler.CommonResponse<?, ?>) group.execute();

        assertEquals(1, result.getCount());
        assertEquals("2", ((MailMessage) result.getList().get(0)).getId());
    }

    @Test
    public void cleanFolderEmptiesItAndItsCounts() throws SQLException {
        // The holder wraps the same context, and 0L is the folder to empty.
        Object result = new CleanFolderCommand.RemoveFolderMails(mContext, new MailboxContextHolder(mMailbox), 0L).execute();

        assertFalse(((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed());
        // Both stored messages are deleted. Folder 0's message count and the account's unread
        // total both go to 0 with them.
        assertEquals(0, mMails.countOf());
        assertEquals(0, storedFolder(0L).getMessagesCount());
        assertEquals("0", unreadUserData());
    }

    @Test
    public void searchResultsAreStoredOnceAndFoldersReplaced() throws SQLException {
        MailMessage known = new MailMessage();
        known.setId("1");
        MailMessage found = new MailMessage();
        found.setId("3");
        // Message "1" is already stored and "3" is not. Both come back in the result, but the
        // table grows only from 2 to 3, so the known message is not stored a second time.
        InsertMailsCommand.Result inserted = new InsertMailsCommand(mMails, new MailsDbCommand.Params(
                new ArrayList<>(Arrays.asList(found, known)), LOGIN, false, false)).execute();

        assertEquals(2, inserted.getMessages().size());
        assertEquals(3, mMails.countOf());

        MailBoxFolder inbox = new MailBoxFolder("Inbox", 0L);
        // The update replaces the whole folder list for the account. The two folders from setup
        // are gone, and only Inbox remains, loadable by its id 0.
        assertTrue(new UpdateFoldersCommand(mFolders, new UpdateEntitiesCommand.EntitiesParams<MailBoxFolder>(
                Arrays.asList(inbox), LOGIN)).execute() instanceof CommandResult.FilterResponse);
        assertEquals(1, mFolders.countOf());
        assertEquals("Inbox", new LoadMailBoxFolderCommand(mContext, new FolderQueryParams<Long>(0L, LOGIN)).execute().getFolder().getName());
    }

    private static MailMessageContent content(long millis) throws Exception {
        MailMessageContent content = new MailMessageContent();
        content.setId("1");
        // mAccount is written through reflection, made accessible first, so the row belongs to
        // LOGIN like the other test data.
        Field account = MailMessageContent.class.getDeclaredField("mAccount");
        account.setAccessible(true);
        account.set(content, LOGIN);
        content.mMillis = millis;
        return content;
    }

    @Test
    public void mailBodyIsStoredReplacedAndRemoved() throws Exception {
        Dao<MailMessageContent, Integer> contents = MailContentProvider.getMailsContentDao(mContext);
        // The select command is built once but queries on each loadContent call, so it sees every
        // later change.
        SelectMailMessageContentCommand select = new SelectMailMessageContentCommand(contents, new FolderQueryParams<String>("1", LOGIN));
        new InsertMailContentCommand(mContext, new InsertMailContentCommand.MailContentParams(content(1000L))).execute();
        // Inserting content for the same message a second time replaces the first row. One row is
        // left, holding millis 2000 and not 1000.
        CommandResult<?> saved = new InsertMailContentCommand(mContext, new InsertMailContentCommand.MailContentParams(content(2000L))).execute();

        assertTrue(saved instanceof CommandResult.FilterResponse);
        assertEquals(1, contents.countOf());
        assertEquals(2000L, ((MailMessageContent) select.loadContent().getData()).mMillis);

        new RemoveMailContentCommand(mContext, new FolderQueryParams<String>("1", LOGIN)).execute();
        // Once the content is removed, loading it gives a NotFoundResult rather than empty data.
        assertTrue(select.loadContent() instanceof CommandResult.NotFoundResult);
    }
}
