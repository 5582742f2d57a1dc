/*
 * Covers server search, people and label suggestions, and sending, replying, forwarding and saving
 * drafts, against the local server that AppRun starts. Alice signs in during setUp; Bob signs in
 * only in the tests that read his inbox. Each mailbox has its own context, so its syncs and stored
 * rows are kept apart by login. Sends are built with the same parameter builders the compose
 * screens use, and their effect is checked by syncing the affected folders and reading subjects
 * newest first.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.AppRun.ALICE;
import static ru.pelraro.AppRun.ALICE_PASSWORD;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.mailbox.LabelItem;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.sendmessage.DefaultSendMailParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ReplyMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParamsFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Search, suggestions and sending, against the mail API stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSendAndChangesTest {

    /**
     * Bob's login; his password is given inline where he signs in.
     */
    private static final String BOB = "bob@mail.example";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BaseMailboxContext mAlice = new BaseMailboxContext(new MailboxProfile(ALICE, null));
    /**
     * A second context, so Bob's syncs store rows under his login and not Alice's.
     */
    private final BaseMailboxContext mBob = new BaseMailboxContext(new MailboxProfile(BOB, null));

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // Sign-in must succeed here, or every command in the test would be refused for lack of a
        // session.
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(ALICE, ALICE_PASSWORD)));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private List<MailMessage> sync(BaseMailboxContext mailbox, long folderId) throws Exception {
        mailbox.setFolder(folderId);
        // The folder is set on the context first because the sync reads it from there. The sync
        // must succeed before the stored rows are returned.
        assertTrue(ServerCommandBase.statusOK(CompositeCommand.createRequest(mContext, mailbox, new SyncMessagesCommand(mContext,
                new SyncMessagesCommand.Params(mailbox, folderId, 0, 60), RequestInitiator.MANUAL)).execute()));
        return stored(mailbox, folderId);
    }

    private List<MailMessage> stored(BaseMailboxContext mailbox, long folderId) throws Exception {
        // Filtered by the mailbox's own login and sorted newest first, which the index-based
        // assertions rely on.
        return MailContentProvider.getMailsDao(mContext).queryBuilder().orderBy("date", false).where()
                .eq("account", mailbox.getProfile().getLogin()).and().eq("mFolder", folderId).query();
    }

    private static List<String> subjects(List<MailMessage> messages) {
        List<String> subjects = new ArrayList<String>();
        for (MailMessage message : messages) {
            subjects.add(message.getSubject());
        }
        return subjects;
    }

    @Test
    public void aServerSearchStoresItsMatchesWhereTheLocalSearchFindsThem() throws Exception {
        sync(mAlice, 0);
        MailboxSearch search = MailboxSearch.forText("review");
        SearchLocalCommand local = new SearchLocalCommand(mContext, new SearchLocalCommand.Params(mAlice, search, 0, 60));
        // The inbox sync alone stores no message matching "review", so the local search finds
        // nothing yet.
        assertEquals(0, local.execute().getCount());

        SearchMailsCommand server = new SearchMailsCommand(mContext, mAlice, 0, 60, search);
        // The server search returns one match, which lives in folder 1, and stores it locally. A
        // fresh local search with the same query then finds it by id "1006".
        assertTrue(ServerCommandBase.statusOK(server.execute()));
        assertEquals(1, server.getTotalCount());
        assertEquals("Design review", server.getMessages().get(0).getSubject());
        assertEquals(1L, server.getMessages().get(0).getFolder());

        local = new SearchLocalCommand(mContext, new SearchLocalCommand.Params(mAlice, search, 0, 60));
        AsyncDbHandler.CommonResponse<MailMessage, Integer> found = local.execute();
        assertEquals(1, found.getCount());
        assertEquals("1006", found.getList().get(0).getId());
    }

    @Test
    public void peopleAndLabelSuggestionsComeFromTheAccountsMail() {
        SearchPeopleChainCommand people = new SearchPeopleChainCommand(mContext, mAlice);
        assertTrue(ServerCommandBase.statusOK(people.execute()));
        List<String> names = new ArrayList<String>();
        for (SearchSuggestion suggestion : people.getPeople()) {
            names.add(suggestion.getName() + " " + suggestion.getEmail());
        }
        // People are ordered Carol first, then Bob, out of four suggestions taken from Alice's
        // mail.
        assertEquals("Carol Chen carol@partner.example", names.get(0));
        assertEquals("Bob Baker bob@mail.example", names.get(1));
        assertEquals(4, names.size());

        // Label suggestions for "re" come with their counts, and exactly two match.
        FetchSuggestionsCommand labels = new FetchSuggestionsCommand(mContext, mAlice, "re");
        labels.execute();
        List<String> texts = new ArrayList<String>();
        for (LabelItem label : labels.getSuggestions()) {
            texts.add(label.getText() + " " + label.getCount());
        }
        assertTrue(texts.contains("Re: Kick-off 1") && texts.contains("Design review 1"));
        assertEquals(2, texts.size());
    }

    private MailCommand<?, ?> send(SendMailParamsFactory factory, boolean draft, String to, String subject) {
        // The draft flag chooses between the factory's draft builder and send builder; both
        // builders get the same recipient, subject, HTML body and sender, then produce the command
        // to run.
        return (draft ? factory.createDraftBuilder() : factory.createSendBuilder()).setTo(to).setSubject(subject)
                .setBody("<p>" + subject + "</p>").setFrom(ALICE).setHtml(true).build(mContext, mAlice).getCommand();
    }

    private static SendMailParameters origin(String messageId) {
        // An origin holding only a message id, which the reply, forward and draft factories take
        // as the message they refer to.
        return new SendMailParameters.Builder().setMessageId(messageId).build();
    }

    @Test
    public void aNewMailIsKeptInSentAndDeliveredToTheRecipientsInbox() throws Exception {
        MailCommand<?, ?> command = send(new DefaultSendMailParamsFactory<>(null, null), false, "Bob Baker <bob@mail.example>", "Hello Bob");
        assertTrue(ServerCommandBase.statusOK(command.execute()));
        // Alice's copy is stored in folder 500000, and it is the newest there.
        assertEquals("Hello Bob", sync(mAlice, 500000).get(0).getSubject());

        // Bob needs his own session before his inbox can be synced; the message arrives there
        // marked new.
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(BOB, "bob-secret")));
        MailMessage received = sync(mBob, 0).get(0);
        assertEquals("Hello Bob", received.getSubject());
        assertTrue(received.isNew());
    }

    @Test
    public void aReplyAndAForwardReachTheRecipientAndMarkTheirMail() throws Exception {
        // Replying to 1001 and forwarding 1002 mark those two of Alice's messages. Index 1, the
        // older inbox message, is only replied, and index 0 is only forwarded.
        assertTrue(ServerCommandBase.statusOK(send(new ReplyMessageCommand<>(null, origin("1001")), false, BOB, "Re: Lunch on Friday?").execute()));
        assertTrue(ServerCommandBase.statusOK(send(new ForwardMessageCommand<>(null, origin("1002")), false, BOB, "Fwd: Project plan").execute()));

        List<MailMessage> inbox = sync(mAlice, 0);
        assertTrue(inbox.get(1).isReplied() && !inbox.get(1).isForwarded());
        assertTrue(inbox.get(0).isForwarded() && !inbox.get(0).isReplied());
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(BOB, "bob-secret")));
        assertTrue(subjects(sync(mBob, 0)).containsAll(Arrays.asList("Re: Lunch on Friday?", "Fwd: Project plan")));
    }

    @Test
    public void aDraftIsSavedInDraftsAndSavingTheOpenedDraftReplacesIt() throws Exception {
        // A draft may have no recipient. After saving it, folder 500001 lists Plans before the
        // older Budget.
        assertTrue(ServerCommandBase.statusOK(send(new DefaultSendMailParamsFactory<>(null, null), true, "", "Plans").execute()));
        assertEquals(Arrays.asList("Plans", "Budget"), subjects(sync(mAlice, 500001)));

        // Saving with origin 1005 replaces that draft rather than adding one: folder 500001 now
        // lists Budget v2 and Plans. The new draft never lands in folder 500000.
        assertTrue(ServerCommandBase.statusOK(send(new DefaultSendMailParamsFactory<>(null, origin("1005")), true, "", "Budget v2").execute()));
        assertEquals(Arrays.asList("Budget v2", "Plans"), subjects(sync(mAlice, 500001)));
        assertFalse(subjects(sync(mAlice, 500000)).contains("Plans"));
    }

    @Test
    public void aMailWithoutRecipientsIsRefusedWithTheServersText() {
        // A real send with no recipient fails, and the result's data is the server's own error
        // text.
        Object result = send(new DefaultSendMailParamsFactory<>(null, null), false, "", "Nobody").execute();
        assertTrue(result instanceof CommandResult.ErrorResult);
        assertEquals("no recipients", ((CommandResult<?>) result).getData());
    }
}
