/*
 * newInstance stores the folder in the fragment arguments, so it survives recreation, and
 * getFolder reads it back on each use. OK starts a FolderLoginDialog with the folder and the typed
 * password. Cancel, back and a touch outside all end in giveUp.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseDialogFragment;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;

/**
 * Asks for the password of a locked folder and logs into the folder with it. Giving up tells the
 * refused access's callback; if that does not take it, the host leaves the folder. The host must
 * be a FolderPasswordHost.
 */
public class FolderPasswordDialog extends BaseDialogFragment {

    public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
        FolderPasswordDialog dialog = new FolderPasswordDialog();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog places the view itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.folder_password_dialog, null);
        final EditText passwordView = (EditText) view.findViewById(R.id.password);
        return new AlertDialogBuilder(getActivity())
                .setTitle(R.string.folder_password_title)
                .setMessage(getFolder().getName(getActivity()))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commitAllowingStateLoss lets the login dialog be added even after the
                        // activity's state was saved, at the cost of losing it if the activity is
                        // then recreated.
                        getFragmentManager().beginTransaction()
                                .add(FolderLoginDialog.newInstance(getFolder(), passwordView.getText().toString()), "FolderLogin")
                                .commitAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giveUp();
                    }
                })
                .create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        giveUp();
    }

    private void giveUp() {
        // The cast throws ClassCastException if the activity is not a FolderPasswordHost.
        FolderPasswordHost host = (FolderPasswordHost) getActivity();
        AccessCallBack callBack = host.getAccessCallBack();
        // If onCancelled returns true, the callback has dealt with the refusal. Otherwise, or when
        // there is no callback, onFolderSelected is called with the folder.
        if (callBack == null || !callBack.onCancelled()) {
            host.onFolderSelected(getFolder());
        }
        // Runs in every case, after any callback.
        host.closeDialog();
    }
}
