package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;

/**
 * Asks a question. The positive button confirms (RESULT_OK by default); the negative button and
 * backing out report RESULT_CANCELED.
 */
public class BaseConfirmDialog extends BaseDialogFragment {

    public static BaseConfirmDialog newInstance(int titleRes, int messageRes) {
        return newInstance(titleRes, messageRes, R.string.ok, R.string.cancel);
    }

    public static BaseConfirmDialog newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        BaseConfirmDialog dialog = new BaseConfirmDialog();
        Bundle args = createConfirmArguments(titleRes, messageRes);
        args.putInt("positive", positiveRes);
        args.putInt("negative", negativeRes);
        dialog.setArguments(args);
        return dialog;
    }

    protected static Bundle createConfirmArguments(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        return args;
    }

    protected String getMessage() {
        return getString(getArguments().getInt("message"));
    }

    protected void onConfirm() {
        setResult(Activity.RESULT_OK);
    }

    protected AlertDialogBuilder createBuilder() {
        return new AlertDialogBuilder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getMessage())
                .setPositiveButton(getArguments().getInt("positive", R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm();
                    }
                })
                .setNegativeButton(getArguments().getInt("negative", R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                    }
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createBuilder().create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResult(Activity.RESULT_CANCELED);
    }
}
