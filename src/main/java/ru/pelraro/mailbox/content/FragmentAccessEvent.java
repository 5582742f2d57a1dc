/*
 * Bridges the command runner's completion callback to the event's fragment, which BaseAccessEvent
 * holds and getTarget returns. A completion that arrives while attached runs onComplete and then
 * onEventComplete at once. Otherwise the command is parked in a transient field and replayed from
 * onAttach, after the base class has taken the new fragment. Access refusals are forwarded only
 * when the fragment's activity implements AccessibilityErrorDelegate, and are dropped otherwise.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * An access event of a fragment and the listener of the command it starts. The completed command
 * goes to onComplete with the attached fragment; one that completes while no fragment is attached
 * waits for the next one. Refusals go to the fragment's activity while attached.
 */
public abstract class FragmentAccessEvent<T extends Fragment> extends BaseAccessEvent<T>
        implements AsyncCommandRunner.CommandCallback {

    private static final long serialVersionUID = 2950305530546460375L;

    private transient MailCommand mCompleted;

    protected FragmentAccessEvent(T fragment) {
        super(fragment);
    }

    public T getFragment() {
        return getTarget();
    }

    public void onComplete(Fragment fragment, MailCommand command) {
    }

    @Override
    public void onCommandComplete(MailCommand command) {
        T fragment = getFragment();
        if (fragment != null) {
            onComplete(fragment, command);
            onEventComplete();
        } else {
            mCompleted = command;
        }
    }

    @Override
    public void onAttach(T fragment) {
        // Runs first so that getFragment already returns the new fragment when a parked command is
        // delivered.
        super.onAttach(fragment);
        MailCommand completed = mCompleted;
        if (completed != null) {
            // Cleared before delivery so the parked command completes the event only once.
            mCompleted = null;
            onComplete(fragment, completed);
            onEventComplete();
        }
    }

    @Override
    public void onAuthAccessDenied(String account, AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onAuthAccessDenied(account, callBack);
        }
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onFolderAccessDenied(folder, callBack);
        }
    }

    private AccessibilityErrorDelegate getErrorDelegate() {
        T fragment = getFragment();
        // A fragment without an activity has getActivity null, which fails the instanceof check
        // and yields null.
        return fragment != null && fragment.getActivity() instanceof AccessibilityErrorDelegate
                ? (AccessibilityErrorDelegate) fragment.getActivity() : null;
    }
}
