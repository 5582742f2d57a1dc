/*
 * Buffers at most one completed command between a fragment's detach and the next attach, then
 * delivers it to the abstract onComplete. The fragment reference and the buffered command are
 * transient, so neither is written when the listener is serialized with a watcher's saved list.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.MailCommand;

/**
 * Hands a completed command to the attached fragment. A command that completes while no fragment
 * is attached is kept and handed to the next fragment attached.
 */
public abstract class DetachableCompleteListener implements AsyncCommandRunner.CommandCallback, Detachable<Fragment> {

    private transient Fragment mFragment;
    private transient MailCommand mCompleted;

    public DetachableCompleteListener(Fragment fragment) {
        mFragment = fragment;
    }

    public abstract void onComplete(Fragment fragment, MailCommand command);

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onCommandComplete(MailCommand command) {
        if (mFragment != null) {
            onComplete(mFragment, command);
        } else {
            // A second completion while detached replaces the first, so only the last one is
            // delivered.
            mCompleted = command;
        }
    }

    @Override
    public void onAttach(Fragment fragment) {
        mFragment = fragment;
        MailCommand completed = mCompleted;
        if (completed != null) {
            // Cleared before onComplete so the command is delivered once, even if onComplete leads
            // to another attach.
            mCompleted = null;
            onComplete(fragment, completed);
        }
    }

    @Override
    public void onDetach() {
        mFragment = null;
    }
}
