package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailapi.MailApiServer;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.UpdateUserDataCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * The jobs of the HTTP command layer, run against the mail API stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MailApiCommandsTest {

    private static final String ALICE = "alice@mail.example";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AccountManager mAccounts = AccountManager.get(mContext);
    private final Account mAlice = new Account(ALICE, "com.my.mail");
    private final MailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(ALICE, null));

    @Before
    public void setUp() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MailApiServer.start(port);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("ru.pelraro.preference_scheme_new_mail_api", "http")
                .putString("ru.pelraro.preference_host_new_mail_api", "127.0.0.1:" + port).commit();
        mAccounts.addAccountExplicitly(mAlice, "alice-secret", null);
    }

    @After
    public void tearDown() {
        MailApiServer.stop();
    }

    private Object signIn() {
        return CompositeCommand.createRequest(mContext, mMailbox,
                new AccountLoginCommand(mContext, new AccountLoginCommand.AvatarCacheParams(ALICE))).execute();
    }

    @Test
    public void signInKeepsTheTokenThatLaterRequestsSendAndAWrongPasswordIsRefused() {
        assertTrue(ServerCommandBase.statusOK(signIn()));
        String token = mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE);
        assertEquals(32, token.length());

        UpdateUserDataCommand userData = new UpdateUserDataCommand(mContext, new MailboxContextHolder(mMailbox));
        assertTrue(ServerCommandBase.statusOK(userData.execute()));
        assertEquals("Alice Archer", AccountPhoneSettingsActivity.getUserName(mContext, ALICE));

        mAccounts.setPassword(mAlice, "wrong");
        Object refused = signIn();
        assertTrue(refused instanceof CommandResult.AccessDeniedResult);
        assertEquals(ALICE, ((CommandResult<?>) refused).getData());
        assertEquals(token, mAccounts.peekAuthToken(mAlice, ServerCommandBase.TOKEN_TYPE));
    }

    @Test
    public void withoutATokenARequestAsksForAuthorization() {
        Object result = new UpdateUserDataCommand(mContext, new MailboxContextHolder(mMailbox)).execute();
        assertTrue(result instanceof CommandResult.AccessDeniedResult);
        assertEquals(ALICE, AccountPhoneSettingsActivity.getUserName(mContext, ALICE));
    }
}
