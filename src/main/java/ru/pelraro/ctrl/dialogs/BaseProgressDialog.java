package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.pelraro.uikit.dialog.AppProgressDialog;

/**
 * Shows a spinner with the title and message from createProgressArguments while the operation
 * started by runOperation, once when the dialog is first created, runs.
 */
public abstract class BaseProgressDialog extends BaseDialogFragment {

    protected static Bundle createProgressArguments(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        return args;
    }

    protected abstract void runOperation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            runOperation();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppProgressDialog dialog = new AppProgressDialog(getActivity());
        int title = getArguments() == null ? 0 : getArguments().getInt("title");
        int message = getArguments() == null ? 0 : getArguments().getInt("message");
        if (title != 0) {
            dialog.getDialog().setTitle(title);
        }
        if (message != 0) {
            dialog.setMessage(getString(message));
        }
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog.getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResult(Activity.RESULT_CANCELED);
    }
}
