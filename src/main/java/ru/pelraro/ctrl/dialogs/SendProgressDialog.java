/*
 * A progress dialog built from ProgressDialogFragment's shared arguments. When a Cancellable has
 * been set, cancelling the dialog first calls its cancel and then lets the superclass notify the
 * target.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Cancellable;

/**
 * The progress of sending a mail, counted up to the size of its attachments; cancelling it
 * cancels the sending.
 */
public class SendProgressDialog extends ProgressDialogFragment {

    private Cancellable cancellable;

    public static SendProgressDialog newInstance(String text, int max) {
        SendProgressDialog dialog = new SendProgressDialog();
        dialog.setArguments(createArguments(text, max));
        return dialog;
    }

    public void setCancellable(Cancellable cancellable) {
        this.cancellable = cancellable;
    }

    @Override
    protected void notifyTargetCancelled() {
        // With no Cancellable set, only the target is notified.
        if (cancellable != null) {
            cancellable.cancel();
        }
        super.notifyTargetCancelled();
    }
}
