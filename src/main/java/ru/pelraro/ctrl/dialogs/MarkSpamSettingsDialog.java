/*
 * Spam confirmation variant that asks the user only when the setting allows it. It builds all its
 * arguments in one step, the event included, and then starts the same MarkSpamWorkDialog flow that
 * MarkSpamDialog uses.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.FlurryEvent;

public class MarkSpamSettingsDialog extends ActionDialog {
    public static MarkSpamSettingsDialog newInstance(FlurryEvent flurryEvent, String... ids) {
        MarkSpamSettingsDialog dialog = new MarkSpamSettingsDialog();
        // The key "dialog_mark_spam" and the value -1 are passed to the base createArguments as
        // they stand.
        Bundle arguments = createArguments("dialog_mark_spam", -1L, R.string.mapp_mark_spam_dialog_title,
                R.string.mapp_mark_spam_confirm, ids);
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    boolean isConfirmRequired() {
        // The setting is read from the activity on every call, so a changed setting takes effect
        // without rebuilding the dialog.
        return BaseSettingsActivity.isMarkSpamConfirmationEnabled(getActivity());
    }

    @Override
    protected void showCompleteDialog() {
        DialogFragment workDialog = MarkSpamWorkDialog.newInstance(getArguments().getStringArray("mail_ids"));
        workDialog.setTargetFragment(getTargetFragment(), RequestsCodes.REQUEST_CODE_SPAM_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(workDialog, "MarkSpamComplete").commitAllowingStateLoss();
    }

}
