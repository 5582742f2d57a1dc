/*
 * Builds a three-button alert from a message that newInstance prepares and stores in the fragment
 * arguments, so the text survives re-creation. Each button reports RESULT_OK with its
 * UpdateCredentialsActions value. Cancelling by back or by an outside touch reports
 * RESULT_CANCELED instead. setResult comes from BaseDialogFragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;

/**
 * Tells that an account must sign in again and offers to sign in, to disconnect the account, or
 * to cancel. The choice is the result's "extra_item_click_action"; backing out reports
 * RESULT_CANCELED.
 */
public class UpdateCredentialsDialog extends BaseDialogFragment {

    public enum UpdateCredentialsActions {
        SIGN_IN, DISCONNECT, CANCEL
    }

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile) {
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        Bundle args = new Bundle();
        // The message is formatted here with the profile's login, because onCreateDialog reads
        // only the stored string and has no profile.
        args.putString("message", context.getString(R.string.update_credentials_message, profile.getLogin()));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Makes one listener per action. The enum value goes in as a Serializable extra, so the
     * receiver reads it back with getSerializableExtra.
     */
    private DialogInterface.OnClickListener actionListener(final UpdateCredentialsActions action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("extra_item_click_action", action));
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialogBuilder(getActivity())
                .setTitle(R.string.update_credentials_title)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.sign_in, actionListener(UpdateCredentialsActions.SIGN_IN))
                .setNeutralButton(R.string.disconnect_account, actionListener(UpdateCredentialsActions.DISCONNECT))
                .setNegativeButton(R.string.cancel, actionListener(UpdateCredentialsActions.CANCEL))
                .create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A button click dismisses the dialog without cancelling it, so this runs only for back or
        // an outside touch, and the two results do not overlap.
        setResult(Activity.RESULT_CANCELED);
    }
}
