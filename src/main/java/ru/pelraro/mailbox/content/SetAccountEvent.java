/*
 * An access event that checks the profile's authorization first and switches the data manager to
 * it only if that passes. The sign-in dialog's three buttons call the click methods below.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Makes the profile the current account if it is signed in. Otherwise the activity offers to sign
 * it in again, to disconnect it, or to stay on the current account.
 */
public class SetAccountEvent<T extends BaseMailActivity> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = 7303318407497232165L;

    private final MailboxProfile mProfile;

    public SetAccountEvent(T activity, MailboxProfile profile) {
        super(activity);
        mProfile = profile;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // Throws AccessibilityException when access is refused, so the next line is skipped and
        // the current account stays.
        new MailboxAccessChecker(getTarget(), new BaseMailboxContext(mProfile)).checkAuthorizedAccess();
        getDataManager().setAccount(mProfile);
    }

    @Override
    public void onAuthAccessDenied(String account, AccessCallBack callBack) {
        // getTarget is null once the activity has detached; then no dialog is shown.
        if (getTarget() != null) {
            getTarget().showSignInDialog(mProfile);
        }
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
        // Folder refusals go straight to the activity together with the callback.
        if (getTarget() != null) {
            getTarget().onFolderAccessDenied(folder, callBack);
        }
    }

    /**
     * Switches to the account and asks for its credentials; once they are accepted this event
     * runs again.
     */
    public void onSignInButtonClick() {
        getDataManager().setAccount(mProfile);
        if (getTarget() != null) {
            // Passes this event as the callback, so the activity's sign-in flow can run it again.
            getTarget().onAuthAccessDenied(mProfile.getLogin(), this);
        }
    }

    public void onDisconnectButtonClick() {
        getDataManager().deleteProfile(mProfile, null);
    }

    /**
     * The current account stays.
     */
    public void onCancelButtonClick() {
    }
}
