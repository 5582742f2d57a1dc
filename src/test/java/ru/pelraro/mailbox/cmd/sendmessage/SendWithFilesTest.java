/*
 * Sends a mail with an attachment and reads reply-all lines against a local server run by AppRun.
 * setUp starts the server and signs in the sender; tearDown stops it. The first test writes a
 * small file to the cache directory and sends it as an attachment to an HTML mail. It then signs
 * in as the recipient, syncs folder 0, and finds the newest stored mail with that subject. Finally
 * it opens that mail to check the attachment's name and size. Both tests fetch a message through
 * open, which wraps GetMailMessageCommand and returns its content.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.share.attach.AttachEntriesFactory;

/**
 * Sending a written mail with its files, and the lines a reply to all starts with, against the
 * mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendWithFilesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BaseMailboxContext mAlice = new BaseMailboxContext(new MailboxProfile("alice@mail.example", null));
    private final BaseMailboxContext mBob = new BaseMailboxContext(new MailboxProfile("bob@mail.example", null));

    @Before
    public void setUp() throws Exception {
        // Every test needs a running server and a signed-in sender. A failed sign-in stops the
        // test here rather than in a later request.
        AppRun.startServer();
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn(AppRun.ALICE, AppRun.ALICE_PASSWORD)));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * Asserts that the fetch succeeded before reading the content, so a failed request fails the
     * test at the fetch itself.
     */
    private MailMessageContent open(BaseMailboxContext mailbox, String id) {
        GetMailMessageCommand open = new GetMailMessageCommand(mContext, mailbox, id, false, RequestInitiator.MANUAL);
        assertTrue(ServerCommandBase.statusOK(open.execute()));
        return open.getContent();
    }

    @Test
    public void aMailWithAFileReachesTheRecipientWithIt() throws Exception {
        File file = new File(mContext.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // "Notes for Friday" is 16 bytes in UTF-8: 5 + 1 + 3 + 1 + 6. That is the size
            // asserted for the received attachment below.
            out.write("Notes for Friday".getBytes("UTF-8"));
        }
        AttachmentsEditor editor = new AttachmentsEditor();
        // The editor gets the file through its path, and the receiving side must report the bare
        // file name notes.txt.
        editor.rememberAddedAttachments(AttachEntriesFactory.fromPaths(Arrays.asList(file.getPath())));
        // The factory is built with two nulls and used only for its builder. The subject contains
        // a non-ASCII mark, so the lookup by subject below also shows that it survived the round
        // trip.
        SendMailParameters.Builder builder = new DefaultSendMailParamsFactory<>(null, null).createSendBuilder()
                .setAttachments(editor).setTo("Bob Baker <bob@mail.example>").setSubject("Notes ✓").setBody("<p>See the file</p>").setHtml(true);
        // build needs the context and the sending mailbox. The command it yields is executed
        // directly, not through a composite request.
        assertTrue(ServerCommandBase.statusOK(builder.build(mContext, mAlice).getCommand().execute()));

        // The recipient must be signed in before its folder 0 can be synced and its mail opened.
        assertTrue(ServerCommandBase.statusOK(AppRun.signIn("bob@mail.example", "bob-secret")));
        mBob.setFolder(0);
        assertTrue(ServerCommandBase.statusOK(CompositeCommand.createRequest(mContext, mBob,
                new SyncMessagesCommand(mContext, new SyncMessagesCommand.Params(mBob, 0, 0, 60), RequestInitiator.MANUAL)).execute()));
        // Filters on the account and theme columns and sorts newest first by date, so the row
        // picked is the latest stored mail with this subject.
        String id = MailContentProvider.getMailsDao(mContext).queryBuilder().orderBy("date", false).where()
                .eq("account", "bob@mail.example").and().eq("theme", "Notes ✓").queryForFirst().getId();
        // Only the first attachment is read, since the mail was sent with just the one file.
        Attach attach = open(mBob, id).getAttachList().iterator().next();
        assertEquals("notes.txt", attach.getFullName());
        assertEquals(16, attach.getFileSizeInBytes());
    }

    @Test
    public void aReplyToAllGoesToTheSenderAndTheOthersButNotTheAccount() {
        // Message 1002 must already exist on the server. Its reply-all To holds the original
        // sender and its CC holds the other recipient, while the signed-in account's own address
        // appears in neither.
        MailMessageContent content = open(mAlice, "1002");
        assertEquals("\"Carol Chen\" <carol@partner.example>", content.mReplyAllTo);
        assertEquals("\"Bob Baker\" <bob@mail.example>", content.mReplyAllCC);
    }
}
