/*
 * Sets up push notifications in two chained steps inside one composite command. The registration
 * request runs first, and only when it finishes does it append a save command to the same
 * composite. That save command is built from the current push token, the push-enabled setting and
 * the given profiles. The save step's result becomes the composite's result, so callers see the
 * outcome of saving, not of registering.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.push.MultiAccountSettings;

public class PushSettingsCommand extends CompositeCommand {

    public PushSettingsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super(context, mailboxContext);
        // Only registration is queued at construction. The save command is added later, from the
        // registration's onDone.
        addCommand(new PushRegistrationCommand(context, mailboxContext, profiles));
    }

    private class PushRegistrationCommand extends SocialPushCommand {

        private final List<MailboxProfile> profiles;

        public PushRegistrationCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
            super(context, new MailboxContextHolder(mailboxContext));
            this.profiles = profiles;
        }

        @Override
        protected void onDone() {
            // The token is read when registration completes, not when the command is built, so it
            // reflects the transport's state at that moment.
            final String pushToken = ((MailApplication) getContext().getApplicationContext()).getPushTransport().getToken();
            final MultiAccountSettings settings = new MultiAccountSettings(getMailboxContext(), getContext(),
                    BaseSettingsActivity.isPushEnabled(getContext()), pushToken, profiles);
            // The save command is added to the outer composite (PushSettingsCommand.this), which
            // keeps it in the same run as the registration.
            PushSettingsCommand.this.addCommand(new SavePushSettingsCommand(getContext(), settings) {

                @Override
                protected void onDone() {
                    PushSettingsCommand.this.setResult(getResult());
                    AnalyticsManager.trackEventOnce(mContext, "notifications");
                }
            });
        }
    }
}
