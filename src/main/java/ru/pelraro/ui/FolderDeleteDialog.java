/*
 * Asks the user to confirm deleting a mailbox folder and, on confirmation, hands the work to a
 * DeleteFolderDialog. The folder is stored in the arguments under "folder" and read back in
 * onAttach before the message is built. Its name is then substituted into the confirmation text.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseConfirmDialog;
import ru.pelraro.ctrl.dialogs.DeleteFolderDialog;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderDeleteDialog extends BaseConfirmDialog {

    private MailBoxFolder folder;

    public static FolderDeleteDialog newInstance(MailBoxFolder folder) {
        FolderDeleteDialog dialog = new FolderDeleteDialog();
        dialog.setArguments(createArguments(folder));
        return dialog;
    }

    protected static Bundle createArguments(MailBoxFolder folder){
        Bundle args = createConfirmArguments(R.string.delete_folder, R.string.delete_folder_confirmation);
        args.putSerializable("folder", folder);
        return args;
    }

    @Override
    protected String getMessage() {
        return String.format(super.getMessage(), folder.getName(getActivity()));
    }

    @Override
    protected void onConfirm() {
        DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
        // Passing on the target fragment and request code lets the deleting dialog report back to
        // whoever opened this confirmation.
        dialog.setTargetFragment(getTargetFragment(), getTargetRequestCode());
        getFragmentManager().beginTransaction().add(dialog, "delete_folder_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        folder = (MailBoxFolder)getArguments().getSerializable("folder");
    }
}
