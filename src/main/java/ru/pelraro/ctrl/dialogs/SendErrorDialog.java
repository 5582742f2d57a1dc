package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;

/**
 * Tells why a mail could not be sent.
 */
public class SendErrorDialog extends BaseDialogFragment {

    public static SendErrorDialog newInstance(String message) {
        SendErrorDialog dialog = new SendErrorDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialogBuilder(getActivity())
                .setTitle(R.string.send_error_title)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, null)
                .create().getDialog();
    }
}
