/*
 * Runs account-level commands against the local server that AppRun starts on a loopback port, with
 * ALICE signed in before each test. Shared helpers wrap a command in
 * CompositeCommand.createRequest, write test files to the cache directory, and test a saved token
 * by installing it in the AccountManager and running UpdateUserDataCommand. The tests cover
 * renaming, avatar upload and refusal, logout through a CommandBatch, and ending sessions through
 * a CommandGroup. They also cover the two-step phone change, account deletion guarded by a sent
 * code, and push settings with the token check.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.AppRun.ALICE;
import static ru.pelraro.AppRun.ALICE_PASSWORD;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.AccountLoginCommand;
import ru.pelraro.mailbox.cmd.AvatarChangeCommand;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.LogoutAccountCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.SaveProfileCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * The profile, session, phone, deletion and push-settings jobs, built as DefaultDataManagerImpl
 * builds them, against the mail API stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AccountManager mAccounts = AccountManager.get(mContext);
    private final Account mAlice = new Account(ALICE, "com.my.mail");
    private final MailboxProfile mProfile = new MailboxProfile(ALICE, null);
    private final BaseMailboxContext mMailbox = new BaseMailboxContext(mProfile);
    /**
     * Kept from startServer so the avatar test can fetch the served image over plain HTTP.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mPort = AppRun.startServer();
        AppRun.signIn(ALICE, ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * Runs the command inside a composite request for this mailbox and returns its raw result.
     * Callers cast that result to CommandResult to read its data.
     */
    private Object request(MailCommand<?, ?> command) {
        return CompositeCommand.createRequest(mContext, mMailbox, command).execute();
    }

    /**
     * Overwrites the stored token for this account and token type before the request, so the
     * outcome shows whether the server still accepts that exact token. The token stays installed
     * afterwards.
     */
    private boolean sessionWorks(String token) {
        mAccounts.setAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE, token);
        return ServerCommandBase.statusOK(new UpdateUserDataCommand(mContext, new MailboxContextHolder(mMailbox)).execute());
    }

    /**
     * Writes the bytes to a named file in the cache directory, replacing any earlier file of that
     * name, and returns it for commands that take a path.
     */
    private File file(String name, byte[] data) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void aNewNameIsKeptAndANewAvatarUploadedWithItsProgressAndTheFileRemoved() throws Exception {
        // An empty anonymous subclass that adds no behaviour. The rename and the avatar-cache
        // login command are added in that order, and the group's execute yields one result for
        // both.
        CommandGroup<ChangeNameCommand> name = new CommandGroup<ChangeNameCommand>(mContext, mMailbox) {
        };
        name.addCommand(new ChangeNameCommand(mContext, new ChangeNameCommand.Params(mMailbox, "Ann", "Archer")));
        name.addCommand(new AccountLoginCommand(mContext, new AccountLoginCommand.AvatarCacheParams(ALICE)));
        assertTrue(ServerCommandBase.statusOK(name.execute()));
        // The saved user name joins first and last name with a single space.
        assertEquals("Ann Archer", AccountPhoneSettingsActivity.getUserName(mContext, ALICE));

        // The array holds 3000 bytes: the first four come from a fixed header and the rest stay
        // zero. The whole array must come back unchanged from the server further down.
        byte[] png = new byte[3000];
        System.arraycopy(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0, png, 0, 4);
        File image = file("avatar.png", png);
        final List<ChangeAvatarCommand.AvatarChangeResult> progress = new ArrayList<>();
        AvatarChangeCommand avatar = new AvatarChangeCommand(mContext, mMailbox, image.getPath(),
                new ProgressCallback<ChangeAvatarCommand.AvatarChangeResult>() {
                    @Override
                    public void updateProgress(ChangeAvatarCommand.AvatarChangeResult result) {
                        progress.add(result);
                    }
                });
        assertTrue(ServerCommandBase.statusOK(avatar.execute()));
        // Only the last progress report is checked. Its max is asserted above the 3000 raw bytes,
        // so it counts more than the file itself, and its progress must equal its max at the end.
        ChangeAvatarCommand.AvatarChangeResult last = progress.get(progress.size() - 1);
        assertTrue(last.getMax() > png.length);
        assertEquals(last.getMax(), last.getProgress());
        // A successful upload removes the local file, whereas the refused upload in the next test
        // keeps it.
        assertFalse(image.exists());

        // Reads the served avatar byte by byte from the server's avatar endpoint for this address,
        // outside the app's commands.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/api/v1/user/avatar?email=" + ALICE).openConnection();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = get.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                served.write(b);
            }
        }
        assertArrayEquals(png, served.toByteArray());
    }

    @Test
    public void aFileThatIsNoImageIsRefusedWithItsDetailAndKept() throws Exception {
        File text = file("avatar.txt", "not an image".getBytes("UTF-8"));
        // A null progress callback is passed here, and the text file fails the image check.
        AvatarChangeCommand avatar = new AvatarChangeCommand(mContext, mMailbox, text.getPath(), null);
        // The refusal comes back as an AuthResult, with the reason kept separately in
        // getDetailErrorCode.
        assertTrue(avatar.execute() instanceof CommandResult.AuthResult);
        assertEquals(ChangeAvatarCommand.DetailErrorCode.INVALID_IMAGE, avatar.getDetailErrorCode());
        assertTrue(text.exists());
    }

    @Test
    public void logoutRemovesTheAccountAndItsDataAndEndsTheSession() throws Exception {
        // The profile is saved and folder 0 synced first, so logout has local rows to remove. The
        // count of 2 is what the server holds for this account.
        new SaveProfileCommand(mProfile, MailContentProvider.getAccountDao(mContext)).execute();
        mMailbox.setFolder(0);
        request(new SyncMessagesCommand(mContext, new SyncMessagesCommand.Params(mMailbox, 0L, 0, 60), RequestInitiator.MANUAL));
        assertEquals(2, MailContentProvider.getMailsDao(mContext).queryForEq("account", ALICE).size());
        // The current token is read before logout and replayed afterwards to show that the server
        // ended that session.
        String token = mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE);

        LogoutServerCommand server = new LogoutServerCommand(mContext, mProfile);
        // The local LogoutAccountCommand is added before the server logout. The batch's own result
        // is unused; the server command's result is read from the command itself.
        CommandBatch batch = new CommandBatch();
        batch.addCommand(new LogoutAccountCommand(mContext, mProfile));
        batch.addCommand(server);
        batch.execute();

        assertTrue(ServerCommandBase.statusOK(server.getResult()));
        assertEquals(0, mAccounts.getAccountsByType("com.my.mail").length);
        assertNull(MailContentProvider.getAccountDao(mContext).queryForId(ALICE));
        assertEquals(0, MailContentProvider.getMailsDao(mContext).queryForEq("account", ALICE).size());
        assertEquals(0, MailContentProvider.getFoldersDao(mContext).queryForEq("account", ALICE).size());
        // The account is added back only so sessionWorks has an account to set the old token on,
        // and the request must then fail.
        mAccounts.addAccountExplicitly(mAlice, ALICE_PASSWORD, null);
        assertFalse(sessionWorks(token));
    }

    @Test
    public void terminatingEndsTheOtherSessionsAndThisOne() {
        // This is the token from setUp's sign-in. Signing in again yields a second token, so two
        // sessions exist before the group runs.
        String other = mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE);
        AppRun.signIn(ALICE, ALICE_PASSWORD);
        String mine = mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE);

        // The group holds the server terminate command followed by TerminateSessionParams. Its
        // result data must be 1, and afterwards neither token may work.
        CommandGroup<TerminateSessionServerCommand> group = new CommandGroup<TerminateSessionServerCommand>(mContext, mMailbox, new MailCommand[]{
                new TerminateSessionServerCommand(mContext, new MailboxContextHolder(mMailbox)),
                new TerminateSessionParams(mContext, mProfile)}) {
        };
        Object result = group.execute();
        assertTrue(ServerCommandBase.statusOK(result));
        assertEquals(1, ((CommandResult<?>) result).getData());
        assertFalse(sessionWorks(other));
        assertFalse(sessionWorks(mine));
    }

    @Test
    public void thePhoneChangesWithTheCodeOfTheOldPhoneThenThatOfTheNewOne() {
        // ConfirmCurrentPhoneCommand's data is the phone the account has on the server.
        String oldPhone = (String) ((CommandResult<?>) request(new ConfirmCurrentPhoneCommand(mContext, new MailboxContextHolder(mMailbox)))).getData();
        assertEquals("+10000000001", oldPhone);
        // Requests a code to the old phone for the CHANGE_PHONE target, passing the new number as
        // the extra argument. The server answers with the phone it sent the code to.
        Object sent = request(new TokensSendCommand(mContext, new TokensSendCommand.Params(mMailbox, oldPhone, TokensSendCommand.Target.CHANGE_PHONE, "+10000000009")));
        assertEquals(oldPhone, ((CommandResult<?>) sent).getData());

        // The tests rely on the server accepting this code and refusing others. ChangePhoneCommand
        // returns the new number, then ChangePhoneConfirmCommand, built with
        // DeleteAccountConfirmCommand.Params, completes the change.
        Object toNew = request(new ChangePhoneCommand(mContext, new ChangePhoneCommand.Params(mMailbox, "271828", "+10000000009")));
        assertEquals("+10000000009", ((CommandResult<?>) toNew).getData());
        Object set = request(new ChangePhoneConfirmCommand(mContext, new DeleteAccountConfirmCommand.Params(mMailbox, "271828", "+10000000009")));
        assertTrue(ServerCommandBase.statusOK(set));
        // DeleteAccountServerCommand returns the account's current phone, used here to show that
        // the number really changed.
        assertEquals("+10000000009", ((CommandResult<?>) request(new DeleteAccountServerCommand(mContext, new MailboxContextHolder(mMailbox)))).getData());
    }

    @Test
    public void theAccountIsDeletedOnlyWithTheCodeSentForIt() {
        // The phone comes from DeleteAccountServerCommand, and the user's saved name goes with the
        // DELETE_ACCOUNT code request.
        String phone = (String) ((CommandResult<?>) request(new DeleteAccountServerCommand(mContext, new MailboxContextHolder(mMailbox)))).getData();
        String name = AccountPhoneSettingsActivity.getUserName(mContext, ALICE);
        assertTrue(ServerCommandBase.statusOK(request(new TokensSendCommand(mContext,
                new TokensSendCommand.Params(mMailbox, phone, TokensSendCommand.Target.DELETE_ACCOUNT, name)))));
        // A wrong code must come back as ServerErrorResponse; only after that is the accepted code
        // sent.
        assertTrue(request(new Confirm(new DeleteAccountConfirmCommand.Params(mMailbox, "1", phone))) instanceof CommandResult.ServerErrorResponse);
        assertTrue(ServerCommandBase.statusOK(request(new Confirm(new DeleteAccountConfirmCommand.Params(mMailbox, "271828", phone)))));
        // Once the account is deleted, signing in with the same password is refused with
        // AccessDeniedResult.
        assertTrue(AppRun.signIn(ALICE, ALICE_PASSWORD) instanceof CommandResult.AccessDeniedResult);
    }

    /**
     * As DefaultDataManagerImpl.deleteAccountConfirm: only the status counts.
     */
    private static class Confirm extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, EmptyResult> {
        Confirm(Params params) {
            super(RuntimeEnvironment.getApplication(), params);
        }

        @Override
        protected EmptyResult onPostExecuteRequest(Response response) {
            return new EmptyResult();
        }
    }

    @Test
    public void pushSettingsAreSentAndTheTokenCheckFindsThem() {
        // Settings for this single profile, with the flag true and token-1. Saving them stores
        // that token on the server, and the check below compares against it.
        MultiAccountSettings settings = new MultiAccountSettings(mMailbox, mContext, true, "token-1", Collections.singletonList(mProfile));
        assertTrue(ServerCommandBase.statusOK(new SavePushSettingsCommand(mContext, settings).execute()));

        // The token check reads the push_token preference, so it is set before each check. commit
        // writes it synchronously, before the command is built.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("push_token", "token-1").commit();
        CheckPushTokenCommand same = new CheckPushTokenCommand(mContext);
        assertTrue(same.getOkData(same.execute()).isSameToken());
        // A different stored token makes the same check report isSameToken false.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("push_token", "token-2").commit();
        CheckPushTokenCommand other = new CheckPushTokenCommand(mContext);
        assertFalse(other.getOkData(other.execute()).isSameToken());
    }
}
