/*
 * Wraps the platform ProgressDialog, which is deprecated, hence the suppressed warning. Each
 * setter passes straight through to it.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * A progress dialog of the app's look: a message with a spinner, or with a bar that counts up to
 * a maximum.
 */
@SuppressWarnings("deprecation")
public class AppProgressDialog {

    private final ProgressDialog dialog;

    public AppProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
    }

    /**
     * The dialog itself, for the callers that add to it.
     */
    protected ProgressDialog getProgressDialog() {
        return dialog;
    }

    /**
     * The same dialog as getProgressDialog, typed as a plain Dialog for callers that only show or
     * dismiss it.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public void setMessage(CharSequence message) {
        dialog.setMessage(message);
    }

    /**
     * The view showing the message; null until the dialog has been created.
     */
    public TextView getMessageView() {
        return (TextView) dialog.findViewById(android.R.id.message);
    }

    /**
     * Takes ProgressDialog's STYLE_SPINNER or STYLE_HORIZONTAL; the max and progress values show
     * only with the horizontal bar.
     */
    public void setProgressStyle(int style) {
        dialog.setProgressStyle(style);
    }

    public void setIndeterminate(boolean indeterminate) {
        // When true, the bar shows no count, whatever progress is set.
        dialog.setIndeterminate(indeterminate);
    }

    public void setMax(int max) {
        dialog.setMax(max);
    }

    public void setProgress(int progress) {
        // Read against setMax: a progress of 30 with a max of 120 fills a quarter of the bar.
        dialog.setProgress(progress);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
