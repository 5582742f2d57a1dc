/*
 * Confirmation dialog for moving mail ids to the folder 500002. The prompt depends on a user
 * setting, and on confirmation MoveMailWorkDialog performs the move with that same folder id and
 * the stored ids.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.FlurryEvent;

public class MoveToBinDialog extends ActionDialog {

    public static MoveToBinDialog newInstance(String... ids) {
        MoveToBinDialog dialog = new MoveToBinDialog();
        dialog.setArguments(createArguments("dialog_move_to_bin", 500002L, R.string.mapp_move_to_bin_dialog_title,
                R.string.mapp_move_to_bin_confirm, ids));
        return dialog;
    }

    public static MoveToBinDialog newInstance(FlurryEvent flurryEvent, String... ids) {
        MoveToBinDialog dialog = newInstance(ids);
        Bundle arguments = dialog.getArguments();
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    boolean isConfirmRequired() {
        // The setting is re-read from the activity each time, so turning it off skips the prompt
        // on the next dialog.
        return BaseSettingsActivity.isMoveToBinConfirmationEnabled(getActivity());
    }

    @Override
    protected void showCompleteDialog() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached; the move is then skipped
        // and no work dialog appears.
        if (fm != null) {
            // The folder id here matches the 500002 that newInstance placed in the arguments.
            DialogFragment workDialog = MoveMailWorkDialog.newInstance(500002L, getArguments().getStringArray("mail_ids"));
            workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_REMOVE_COMPLETE.getCode());
            fm.beginTransaction().add(workDialog, "MoveTrashComplete").commitAllowingStateLoss();
        }
    }
}
