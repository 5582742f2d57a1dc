/*
 * Sets up an AppProgressDialog. The title and a Cancel button go on the wrapped progress dialog,
 * the message goes through setMessage, and the given listener hears the Cancel click.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.AppProgressDialog;

/**
 * Progress dialog with a title, a message and a Cancel button.
 */
public class MessageDialog extends AppProgressDialog {

    public MessageDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
        super(context);
        getProgressDialog().setTitle(title);
        setMessage(message);
        getProgressDialog().setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), cancelListener);
    }
}
