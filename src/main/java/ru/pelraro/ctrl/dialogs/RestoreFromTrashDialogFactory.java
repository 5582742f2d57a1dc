package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

/**
 * Makes the dialog that deleting offers inside the trash: it confirms restoring the mails to the
 * inbox (folder 0) and then moves them there.
 */
public final class RestoreFromTrashDialogFactory {

    private RestoreFromTrashDialogFactory() {
    }

    public static ActionDialog newInstance(String... ids) {
        RestoreFromTrashDialog dialog = new RestoreFromTrashDialog();
        dialog.setArguments(ActionDialog.createArguments("", 0L, R.string.restore_from_trash_title,
                R.string.restore_from_trash_confirm, ids));
        return dialog;
    }

    public static ActionDialog newInstance(FlurryEvent flurryEvent, String... ids) {
        ActionDialog dialog = newInstance(ids);
        Bundle arguments = dialog.getArguments();
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    public static class RestoreFromTrashDialog extends ActionDialog {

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
            DialogFragment workDialog = MoveMailWorkDialog.newInstance(0L, getArguments().getStringArray("mail_ids"));
            workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_REMOVE_FROM_TRASH_COMPLETE.getCode());
            getFragmentManager().beginTransaction().add(workDialog, "RestoreFromTrashComplete").commitAllowingStateLoss();
        }
    }
}
