/*
 * A retained dialog fragment that wraps an AppProgressDialog, built as a MessageDialog, whose
 * title and optional maximum come from the arguments. A maximum above zero gives a determinate
 * bar; otherwise the bar is indeterminate. Cancelling, either by back press or by the dialog's
 * button, sends RESULT_CANCELED with request code 100 to the target fragment. setMessage,
 * setProgress and getMessageView use the dialog built in onCreateDialog, so they require it to
 * exist.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.AppProgressDialog;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.MessageDialog;

@Log.LogConfig(logLevel = Log.Level.D, logTag ="ProgressDialogFragment")
public class ProgressDialogFragment extends DialogFragment  {

    private final static Log log = Log.getLog(ProgressDialogFragment.class);
    /**
     * The last message is kept here so that a dialog rebuilt in onCreateDialog shows it again; it
     * starts as the empty string.
     */
    private CharSequence message = "";
    private AppProgressDialog progressDialog;

    public static Bundle createArguments(String title, int max) {
        Bundle args = createTitleArguments(title);
        args.putInt("extra_max", max);
        return args;
    }

    public static Bundle createTitleArguments(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        return args;
    }

    /**
     * Request code 100 is fixed. Nothing happens when no target fragment is set.
     */
    protected void notifyTargetCancelled() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(100, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained so the fragment and its message survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // The button listener reports the same cancellation as onCancel does.
        progressDialog = new MessageDialog(getActivity(), title, message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyTargetCancelled();
            }
        });
        progressDialog.setProgressStyle(0);
        progressDialog.setCanceledOnTouchOutside(false);
        // A missing or non-positive maximum means indeterminate. For example, createTitleArguments
        // stores no "extra_max", so the value is 0 and the bar is indeterminate.
        int max = getArguments().getInt("extra_max", 0);
        if (max > 0) {
            progressDialog.setMax(max);
        } else {
            progressDialog.setIndeterminate(true);
        }
        return progressDialog.getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        notifyTargetCancelled();
    }

    /**
     * progressDialog is assigned in onCreateDialog, so this method must not be called earlier.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        progressDialog.setMessage(message);
    }

    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public TextView getMessageView() {
        return progressDialog.getMessageView();
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dismiss message is cleared before the view goes away.
        // Otherwise, destroying the view on a configuration change would also dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
