/*
 * Builds one RootPushSettings per mailbox profile. Each one shares the same enabled flag and
 * registration id and differs only by the profile's login. The whole set is valid only when the
 * registration id is not empty.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

public class MultiAccountSettings extends MailboxContextHolder {

    private final PushSettings[] mSettings;
    private final boolean mIsValid;

    public MultiAccountSettings(MailboxContext mailboxContext, Context context, boolean enabled, String regId, List<MailboxProfile> accounts) {
        super(mailboxContext);
        // The array has exactly one slot per account, in the same order as the accounts list.
        mSettings = new RootPushSettings[accounts.size()];
        boolean isValid = true;
        for (int i = 0; i < accounts.size(); i++) {
            mSettings[i] = new RootPushSettings(context, enabled, accounts.get(i).getLogin(), regId);
            // Validity depends only on regId, not on the account. With an empty account list the
            // loop never runs, so the set stays valid.
            if (TextUtils.isEmpty(regId)) {
                isValid = false;
            }
        }
        mIsValid = isValid;
    }

    public PushSettings[] getSettings() {
        return mSettings;
    }

    @Override
    public String toString() {
        return Arrays.toString(mSettings);
    }

    public boolean isValid() {
        return mIsValid;
    }
}
