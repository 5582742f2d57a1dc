/*
 * Runs the attachment commands of message "1002" in folder "0" against the local server, which is
 * started and signed in before each test. The tests check the file written where asked, its copy
 * in the prefetch cache, the progress reports, and what a missing attachment does to the stored
 * mail body. loadAttach appends a download after a successful request, and cacheFile gives the
 * cache path that both the download and the assertions use.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.AppRun.ALICE;
import static ru.pelraro.AppRun.ALICE_PASSWORD;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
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
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.attach.AttachDownloadCommand;
import ru.pelraro.mailbox.cmd.server.AttachCloudRequestCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestChainCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Attachments, run against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachAdsContactsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One mailbox context for the signed-in account, shared by every command in a test.
     */
    private final BaseMailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(ALICE, null));
    /**
     * Progress reports in arrival order, so the last one holds the final count.
     */
    private final List<AttachRequestCommand.Progress> mProgress = new ArrayList<AttachRequestCommand.Progress>();
    private final ProgressCallback<AttachRequestCommand.Progress> mCallback = new ProgressCallback<AttachRequestCommand.Progress>() {
        @Override
        public void updateProgress(AttachRequestCommand.Progress progress) {
            mProgress.add(progress);
        }
    };
    /**
     * Base address with the server's port, used to check a built link.
     */
    private String mHost;

    @Before
    public void setUp() throws Exception {
        mHost = "http://127.0.0.1:" + AppRun.startServer();
        AppRun.signIn(ALICE, ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private File cacheFile(AttachInformation attach) {
        // The path depends on the account, message "1002", folder "0", the attachment's full name
        // and its hashCode, so it must be computed from the same attachment object that was
        // downloaded.
        return AttachmentHelper.getAttachPrefetchedFile(mContext, ALICE, "1002", "0", attach.getFullName(), attach.hashCode());
    }

    /**
     * As DefaultDataManagerImpl.loadAttach: the download step follows a successful request.
     */
    private Object loadAttach(final Attach attach, final String filepath) {
        return new AttachRequestChainCommand(mContext, new AttachRequestCommand.Params(mMailbox, attach, "0", "1002"), mCallback) {
            @Override
            protected <T> T onExecuteCommand(MailCommand<?, T> command) {
                // The step runs first so that its result decides whether a download follows.
                T result = super.onExecuteCommand(command);
                // Only a successful AttachRequestCommand adds the download; after a failed request
                // no download runs and no file is written.
                if (command instanceof AttachRequestCommand && ServerCommandBase.statusOK(result)) {
                    // The download writes to filepath and to the cache file.
                    addCommand(new AttachDownloadCommand(new AttachDownloadCommand.AttachDownloadParams(attach.getFullName(), filepath, cacheFile(attach))));
                }
                return result;
            }
        }.execute();
    }

    @Test
    public void anAttachmentIsDownloadedToTheFileAskedForWithItsProgress() throws Exception {
        // Opening the message first stores its content, including the attachment list read below.
        GetMailMessageCommand open = new GetMailMessageCommand(mContext, mMailbox, "1002", false, RequestInitiator.MANUAL);
        open.execute();
        // The test uses the first attachment in the list.
        Attach attach = open.getContent().getAttachList().iterator().next();
        File target = new File(mContext.getFilesDir(), "saved/plan.txt");

        assertTrue(ServerCommandBase.statusOK(loadAttach(attach, target.getPath())));
        assertEquals("Milestones:\n1. Draft\n2. Review\n3. Release\n", read(target));
        assertEquals(read(target), read(cacheFile(attach)));
        AttachRequestCommand.Progress last = mProgress.get(mProgress.size() - 1);
        // The file text is 12 + 9 + 10 + 11 = 42 characters, one byte each in UTF-8, and the last
        // report counts all 42.
        assertEquals(42, last.getLoadedBytes());
    }

    @Test
    public void anAttachmentTheServerLacksDropsTheStoredBodyAndWritesNoFile() throws Exception {
        // Opening first leaves a stored body that the failed request can then drop.
        new GetMailMessageCommand(mContext, mMailbox, "1002", false, RequestInitiator.MANUAL).execute();
        File target = new File(mContext.getFilesDir(), "gone.txt");
        // An attachment id the server lacks, with size 1.
        Attach gone = new Attach(null, "1002_9", "gone.txt", 1);

        assertTrue(loadAttach(gone, target.getPath()) instanceof CommandResult.NotFoundResult);
        // Neither the target nor the cache file exists, because the download step was never added.
        assertTrue(!target.exists() && !cacheFile(gone).exists());
        // After the not-found answer, the stored content row of message "1002" is gone.
        assertNull(MailContentProvider.getMailsContentDao(mContext).queryBuilder().where().eq("_id", "1002").queryForFirst());
    }

    @Test
    public void aCloudFileIsFetchedFromTheAddressTheServerGives() throws Exception {
        // Size 44 matches the 44 bytes of the text expected below, and the file id is the path the
        // server serves it under.
        AttachCloud cloud = new AttachCloud(null, "budget.txt", 44, "shared/budget.txt");
        File target = new File(mContext.getFilesDir(), "budget.txt");
        AttachCloudRequestCommand command = new AttachCloudRequestCommand(mContext, mMailbox, cloud, "0", "1002", mCallback,
                target.getPath(), cacheFile(cloud));

        assertTrue(ServerCommandBase.statusOK(command.execute()));
        assertEquals("Budget 2024: 1200 for travel, 800 for books\n", read(target));
    }

    @Test
    public void linksGetTheFileIdsOfTheirGroupAndOthersStayAsTheyWere() {
        // listed has no file id and size 0 and is filled in by the load; other is expected back
        // untouched.
        AttachLink listed = new AttachLink(null, "budget.txt", 0, null, null);
        AttachLink other = new AttachLink(null, "other.bin", 5, null, null);
        AttachLinkLoadCommand command = new AttachLinkLoadCommand(mContext,
                new AttachLinkLoadCommand.Params(mMailbox, Arrays.asList(listed, other), "g1002"));

        Object result = command.execute();
        // The result wraps an AttachLinkLoadResult as its data; its links are copied into a list
        // to be read by index.
        List<AttachLink> links = new ArrayList<AttachLink>(((AttachLinkLoadCommand.AttachLinkLoadResult) ((CommandResult<?>) result).getData()).getLinks());
        assertEquals("shared/budget.txt", links.get(0).getFileId());
        assertEquals(44, links.get(0).getFileSizeInBytes());
        // The built URI is the server host plus "/cloud/get/" plus the file id.
        assertEquals(mHost + "/cloud/get/shared/budget.txt", links.get(0).buildUri(null).toString());
        // An identity check: the unmatched link comes back as the same object.
        assertTrue(links.get(1) == other);
    }
}
