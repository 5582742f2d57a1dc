/*
 * Sends MailServiceImpl the intent a new-mail notification's reply action would carry and waits
 * for the service to stop itself. It then signs the recipient account in directly through
 * commands, syncs its folder 0 and looks for the reply there. This proves the reply left the
 * signed-in account and reached the server.
 */
package ru.pelraro.mailapp.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppRun;
import ru.pelraro.mailbox.cmd.AccountLoginCommand;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Mail actions chosen on a notification, run by MailServiceImpl for the signed-in app.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * The text typed (or spoken) on a new-mail notification goes to the sender as a reply.
     */
    @Test
    public void aReplyFromTheNotificationReachesTheSender() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppRun.startServer();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);

        // The intent names the account and, in an array, the message being answered.
        Intent reply = new Intent("ru.pelraro.mailapp.service.REPLY_MAIL").setPackage(context.getPackageName())
                .putExtra("account", AppRun.ALICE).putExtra("mails", new String[]{"1001"});
        Bundle text = new Bundle();
        text.putCharSequence(ShowNotificationTask.EXTRA_VOICE_REPLY, "Friday suits me.");
        // The typed text is put into the intent's RemoteInput results under EXTRA_VOICE_REPLY, the
        // key the service reads.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ShowNotificationTask.EXTRA_VOICE_REPLY).build()}, reply, text);
        // create() followed by startCommand(0, 1) delivers the intent as the first start request.
        final MailServiceImpl service = Robolectric.buildService(MailServiceImpl.class, reply).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its work; assertTrue fails if idleUntil
        // gives up first.
        assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        }));

        // The recipient gets its own mailbox context and is added to the AccountManager with a
        // password before its login command runs.
        BaseMailboxContext bob = new BaseMailboxContext(new MailboxProfile("bob@mail.example", null));
        AccountManager.get(context).addAccountExplicitly(new Account("bob@mail.example", "com.my.mail"), "bob-secret", null);
        CompositeCommand.createRequest(context, bob, new AccountLoginCommand(context, new AccountLoginCommand.AvatarCacheParams("bob@mail.example"))).execute();
        // The sync below is given folder 0 as well.
        bob.setFolder(0);
        CompositeCommand.createRequest(context, bob, new SyncMessagesCommand(context, new SyncMessagesCommand.Params(bob, 0, 0, 60), RequestInitiator.MANUAL)).execute();
        // A reply shows up in the recipient's account with "Re: " before the original subject.
        MailMessage got = MailContentProvider.getMailsDao(context).queryBuilder().where()
                .eq("account", "bob@mail.example").and().eq("theme", "Re: Lunch on Friday?").queryForFirst();
        // On failure, the message shows the snippet that was actually received.
        assertTrue(got.getSnippet(), got.getSnippet().startsWith("Friday suits me."));
    }
}
