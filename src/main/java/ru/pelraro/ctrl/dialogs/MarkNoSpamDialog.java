/*
 * Confirmation dialog for marking mail ids as not spam. A factory packs the ids and the title and
 * confirm strings into the arguments, and showCompleteDialog passes the same ids to
 * NoSpamCompleteDialog. Confirmation is always required and undo is off.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

public class MarkNoSpamDialog extends ActionDialog {

    public static MarkNoSpamDialog newInstance(String... ids) {
        MarkNoSpamDialog dialog = new MarkNoSpamDialog();
        dialog.setArguments(createArguments("", 0L, R.string.mapp_mark_no_spam_dialog_title,
                R.string.mapp_mark_no_spam_confirm, ids));
        return dialog;
    }

    /**
     * The plain dialog is built first so that its arguments bundle exists; the event is then added
     * to that same bundle under "flurry".
     */
    public static MarkNoSpamDialog newInstance(FlurryEvent flurryEvent, String... ids) {
        MarkNoSpamDialog dialog = newInstance(ids);
        Bundle arguments = dialog.getArguments();
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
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
        DialogFragment workDialog = NoSpamCompleteDialog.newInstance(getArguments().getStringArray("mail_ids"));
        // The new dialog reports to this dialog's own target fragment under the no-spam request
        // code, so the result goes to the caller rather than to this dialog.
        workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_NO_SPAM_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(workDialog, "MarkNoSpamComplete").commitAllowingStateLoss();
    }

}
