/*
 * Drives the phone check through the app's DataManager rather than building commands directly. The
 * test starts the server, launches and signs in the app, and passes a CommandCallback that stores
 * each finished command's result in mResults. await waits until a result arrives and takes it off
 * the list, so each request is matched to the next await. The test sends a code to the phone, then
 * checks a wrong code and then the accepted one.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;

/**
 * Checking the account's phone with the code sent to it, through the signed-in app's data manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {

    /**
     * Filled by the callback and drained by await in arrival order. JUnit builds a new instance
     * for each test, so the list starts empty.
     */
    private final List<Object> mResults = new ArrayList<>();

    @After
    public void tearDown() {
        // The server is started inside the test; this stops it even when an assertion there fails.
        AppRun.stopServer();
    }

    /**
     * Asserts that idleUntil saw a result before it returned, then removes and returns the oldest
     * one.
     */
    private Object await() throws Exception {
        assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mResults.isEmpty();
            }
        }));
        return mResults.remove(0);
    }

    /**
     * A wrong code is refused as an invalid code; the code sent to the phone checks it.
     */
    @Test
    public void theCodeSentToThePhoneChecksItAndAWrongOneIsRefused() throws Exception {
        AppRun.startServer();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        DataManager manager = ((MailApplication) RuntimeEnvironment.getApplication()).getDataManager();
        // Both holder arguments are null, and results reach the test only through the listener.
        AccessCallBackHolder holder = new AccessCallBackHolder(null, null);
        AsyncCommandRunner.CommandCallback listener = new AsyncCommandRunner.CommandCallback() {
            @Override
            public void onCommandComplete(MailCommand command) {
                mResults.add(command.getResult());
            }
        };
        manager.callForCheckPhone(holder, AppRun.ALICE, "+10000000001", listener);
        assertTrue(ServerCommandBase.statusOK(await()));

        manager.checkPhoneConfirm(holder, AppRun.ALICE, "000000", "+10000000001", listener);
        Object wrong = await();
        // The result's text is used as the failure message, so a wrong type shows what came back.
        assertTrue(String.valueOf(wrong), wrong instanceof CommandResult.ErrorResult);
        // A refused code is mapped to an ErrorResult whose data is the invalid_code string
        // resource id.
        assertEquals(R.string.invalid_code, ((CommandResult<?>) wrong).getData());

        manager.checkPhoneConfirm(holder, AppRun.ALICE, "271828", "+10000000001", listener);
        Object right = await();
        assertTrue(ServerCommandBase.statusOK(right));
        // The accepted check's data is a CheckRegTokenResult whose body is the checked phone.
        assertEquals("+10000000001", ((CheckRegTokenResult) ((CommandResult<?>) right).getData()).getBody());
    }
}
