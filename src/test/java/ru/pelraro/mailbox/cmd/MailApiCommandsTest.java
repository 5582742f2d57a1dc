/*
 * Runs HTTP-layer commands against the local server that AppRun starts before each test. It checks
 * the token kept after sign-in, how sync stores folders and headers, and how message bodies are
 * cached. It also covers the results returned for a locked folder, an expired session and a legacy
 * post. setUp only starts the server: each test signs in itself, so a test can first run a command
 * without any session. Results are read back through the mail DAOs, newest first.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.AppRun.ALICE;
import static ru.pelraro.AppRun.ALICE_PASSWORD;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.LoadMessageCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.UpdateUserDataCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * The jobs of the HTTP command layer, run against the mail API stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MailApiCommandsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AccountManager mAccounts = AccountManager.get(mContext);
    private final Account mAlice = new Account(ALICE, "com.my.mail");
    /**
     * One context shared by the sync helper and the commands, so the folder set by sync is the one
     * later commands see.
     */
    private final BaseMailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(ALICE, null));

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void signInKeepsTheTokenThatLaterRequestsSendAndAWrongPasswordIsRefused() {
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(ALICE, ALICE_PASSWORD)));
        String token = mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE);
        // The token kept for later requests is the 32-character value the sign-in response
        // returned.
        assertEquals(32, token.length());

        UpdateUserDataCommand userData = new UpdateUserDataCommand(mContext, new MailboxContextHolder(mMailbox));
        // The user-data request only works with the stored token, and it saves the account's
        // display name.
        assertTrue(ServerCommandBase.statusOK(userData.execute()));
        assertEquals("Alice Archer", AccountPhoneSettingsActivity.getUserName(mContext, ALICE));

        Object refused = AppRun.signIn(ALICE, "wrong");
        assertTrue(refused instanceof CommandResult.AccessDeniedResult);
        // A refused sign-in carries the login as its data and leaves the earlier token in place.
        assertEquals(ALICE, ((CommandResult<?>) refused).getData());
        assertEquals(token, mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE));
    }

    /**
     * As DefaultDataManagerImpl.refreshMailHeaders: the sync takes the context's folder.
     */
    private CommandResult<?> sync(long folderId, RequestInitiator initiator) {
        // The context folder is set before the request is built, because the sync takes its folder
        // from the context.
        mMailbox.setFolder(folderId);
        return (CommandResult<?>) CompositeCommand.createRequest(mContext, mMailbox, new SyncMessagesCommand(mContext,
                new SyncMessagesCommand.Params(mMailbox, folderId, 0, 60), initiator)).execute();
    }

    private List<MailMessage> stored(long folderId) throws Exception {
        // Sorted by date descending, so index 0 is the newest header.
        return MailContentProvider.getMailsDao(mContext).queryBuilder().orderBy("date", false).where()
                .eq("account", ALICE).and().eq("mFolder", folderId).query();
    }

    @Test
    public void syncStoresTheFoldersAndTheFolderHeadersInPlaceOfTheOldOnes() throws Exception {
        AppRun.signIn(ALICE, ALICE_PASSWORD);
        assertTrue(ServerCommandBase.statusOK(sync(0, RequestInitiator.MANUAL)));

        List<MailBoxFolder> folders = MailContentProvider.getFoldersDao(mContext).queryForEq("account", ALICE);
        // The sync stored eight folders, and only folder 2 is marked as a password folder.
        assertEquals(8, folders.size());
        for (MailBoxFolder folder : folders) {
            assertEquals(folder.getId() == 2L, folder.isPasswordFolder());
        }
        List<MailMessage> inbox = stored(0);
        assertEquals(2, inbox.size());
        // Index 1 is the older of the two inbox headers; it is still new. The newer one is flagged
        // and has attachments.
        assertEquals("Lunch on Friday?", inbox.get(1).getSubject());
        assertTrue(inbox.get(1).isNew());
        assertTrue(inbox.get(0).isFlagged() && inbox.get(0).hasAttaches());

        // A header that the server does not have is planted in folder 0. Syncing folder 1 leaves
        // it alone, and the next sync of folder 0 replaces the folder's headers, so the count goes
        // back to 2.
        MailMessage gone = LoadMessageCommand.parseHeader(new JSONObject("{\"id\":\"999\",\"folder\":0,\"date\":1699000000}"), ALICE);
        MailContentProvider.getMailsDao(mContext).create(gone);
        assertTrue(ServerCommandBase.statusOK(sync(1, RequestInitiator.MANUAL)));
        assertEquals("Design review", stored(1).get(0).getSubject());
        assertTrue(ServerCommandBase.statusOK(sync(0, RequestInitiator.MANUAL)));
        assertEquals(2, stored(0).size());
    }

    @Test
    public void aMessageBodyIsFetchedOnceThenReadFromTheStore() throws Exception {
        AppRun.signIn(ALICE, ALICE_PASSWORD);
        sync(0, RequestInitiator.MANUAL);
        GetMailMessageCommand open = new GetMailMessageCommand(mContext, mMailbox, "1002", false, RequestInitiator.MANUAL);
        // The first open fetches the body from the server and stores it.
        assertTrue(ServerCommandBase.statusOK(open.execute()));
        assertTrue(open.getContent().getBodyHTML().contains("the plan is attached"));

        // With the server stopped, the second open can only succeed from the stored content, which
        // also keeps the sender, the reply-all state and the attachment details.
        AppRun.stopServer();
        GetMailMessageCommand again = new GetMailMessageCommand(mContext, mMailbox, "1002", false, RequestInitiator.MANUAL);
        assertTrue(ServerCommandBase.statusOK(again.execute()));
        MailMessageContent content = again.getContent();
        assertEquals("Carol Chen <carol@partner.example>", content.getFromFull());
        assertTrue(content.canReplyAll());
        Attach attach = content.getAttachList().iterator().next();
        assertEquals("plan.txt", attach.getFullName());
        assertEquals(42, attach.getFileSizeInBytes());
    }

    @Test
    public void aLockedFolderIsRefusedAndAnExpiredSessionAsksForSignIn() {
        AppRun.signIn(ALICE, ALICE_PASSWORD);
        CommandResult<?> locked = sync(2, RequestInitiator.MANUAL);
        // The locked folder gives a plain error result, not a server error response, and its data
        // is the refused folder id 2.
        assertTrue(locked instanceof CommandResult.ErrorResult && !(locked instanceof CommandResult.ServerErrorResponse));
        assertEquals(2L, locked.getData());

        mAccounts.setAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE, "expired");
        // A background sync with the overwritten token is refused with the login as data, and the
        // profile is marked unauthorized. A fresh sign-in clears that mark and lets the same sync
        // succeed.
        CommandResult<?> expired = sync(0, RequestInitiator.BACKGROUND);
        assertTrue(expired instanceof CommandResult.AccessDeniedResult);
        assertEquals(ALICE, expired.getData());
        assertTrue(MailboxProfile.isUnauthorized(ALICE, mAccounts));

        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(ALICE, ALICE_PASSWORD)));
        assertFalse(MailboxProfile.isUnauthorized(ALICE, mAccounts));
        assertTrue(ServerCommandBase.statusOK(sync(0, RequestInitiator.BACKGROUND)));
    }

    @Test
    public void aLegacyCommandPostsItsParamsWithTheSession() throws Exception {
        SpamAbuse spam = new SpamAbuse(mContext, new SpamAbuse.Params(mMailbox, "1001", "1002"));
        // Without a session the spam report is refused before anything changes. After sign-in the
        // same report succeeds, and folder 950 then holds three messages.
        assertTrue(spam.execute() instanceof CommandResult.AccessDeniedResult);

        AppRun.signIn(ALICE, ALICE_PASSWORD);
        spam = new SpamAbuse(mContext, new SpamAbuse.Params(mMailbox, "1001", "1002"));
        assertTrue(ServerCommandBase.statusOK(spam.execute()));
        sync(950, RequestInitiator.MANUAL);
        assertEquals(3, stored(950).size());
    }
}
