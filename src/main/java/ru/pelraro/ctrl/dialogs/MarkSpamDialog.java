/*
 * Confirmation dialog for marking mail ids as spam that shows a message supplied by the caller
 * instead of a fixed confirm string. Its own createArguments stores the title, message and ids,
 * getMessage reads the message back, and showCompleteDialog starts MarkSpamWorkDialog with the
 * ids. Confirmation is always required and undo is off.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

public class MarkSpamDialog extends ActionDialog {

    public static MarkSpamDialog newInstance(String message, String... ids) {
        MarkSpamDialog dialog = new MarkSpamDialog();
        dialog.setArguments(createArguments(R.string.mapp_mark_spam_dialog_title, message, ids));
        return dialog;
    }

    public static MarkSpamDialog newInstance(String message, FlurryEvent flurryEvent, String... ids) {
        MarkSpamDialog dialog = newInstance(message, ids);
        Bundle arguments = dialog.getArguments();
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Shorter overload of the base createArguments that stores only the title, message and ids,
     * under "title", "message" and "mail_ids"; getMessage and showCompleteDialog read these keys
     * back.
     */
    protected static Bundle createArguments(int title, String message, String... ids) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putString("message", message);
        arguments.putStringArray("mail_ids", ids);
        return arguments;
    }

    @Override
    protected String getMessage() {
        return getArguments().getString("message");
    }

    @Override
    public boolean isUndoable() {
        return false;
    }

    @Override
    boolean isConfirmRequired() {
        return true;
    }

    @Override
    protected void showCompleteDialog() {
        DialogFragment workDialog = MarkSpamWorkDialog.newInstance(getArguments().getStringArray("mail_ids"));
        // The work dialog reports straight to this dialog's target fragment with the spam request
        // code. commitAllowingStateLoss lets the add go through even after the activity has saved
        // its state.
        workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_SPAM_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(workDialog, "MarkSpamComplete").commitAllowingStateLoss();
    }

}
