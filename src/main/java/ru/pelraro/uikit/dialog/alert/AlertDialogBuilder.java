/*
 * Wraps the platform AlertDialog.Builder. Its setters return this for chaining, and create()
 * builds the dialog and keeps it. show, dismiss and getDialog then act on that kept dialog.
 */
package ru.pelraro.uikit.dialog.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds an alert dialog of the app's look, and after create() holds it: the dialog is shown and
 * dismissed through the builder, or handed out by getDialog().
 */
public class AlertDialogBuilder {

    private final AlertDialog.Builder builder;
    /**
     * Null until create(); show and dismiss dereference it, so create must be called first.
     */
    private AlertDialog dialog;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /**
     * The dialog's themed context, for inflating its content.
     */
    public Context getContext() {
        return builder.getContext();
    }

    public AlertDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The listener may be null; the button then only closes the dialog.
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(textId, listener);
        return this;
    }

    public AlertDialogBuilder create() {
        // Builds from the settings made so far. Later setter calls do not change this dialog, and
        // calling create again replaces the kept dialog with a new one.
        dialog = builder.create();
        return this;
    }

    public Dialog getDialog() {
        // Null before create().
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
