package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.FlurryEvent;

/**
 * Confirms an action on the mails under "mail_ids", then starts it with showCompleteDialog. The
 * analytics event under "flurry" is run on confirmation. When no confirmation is required the
 * action starts at once, without a dialog. An undoable confirmation has a "do not ask again" box,
 * which turns off the boolean setting named under "pref_key".
 */
public abstract class ActionDialog extends BaseConfirmDialog {

    private CheckBox doNotAskBox;

    protected static Bundle createArguments(String prefKey, long folderId, int titleRes, int confirmRes, String... ids) {
        Bundle args = createConfirmArguments(titleRes, confirmRes);
        args.putString("pref_key", prefKey);
        args.putLong("folder_id", folderId);
        args.putStringArray("mail_ids", ids);
        return args;
    }

    public boolean isUndoable() {
        return true;
    }

    abstract boolean isConfirmRequired();

    protected abstract void showCompleteDialog();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && !isConfirmRequired()) {
            setShowsDialog(false);
            onConfirm();
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected AlertDialogBuilder createBuilder() {
        AlertDialogBuilder builder = super.createBuilder();
        if (isUndoable()) {
            doNotAskBox = new CheckBox(builder.getContext());
            doNotAskBox.setText(R.string.do_not_ask_again);
            builder.setView(doNotAskBox);
        }
        return builder;
    }

    @Override
    protected void onConfirm() {
        String prefKey = getArguments().getString("pref_key");
        if (doNotAskBox != null && doNotAskBox.isChecked() && prefKey != null && prefKey.length() > 0) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(prefKey, false).apply();
        }
        FlurryEvent event = (FlurryEvent) getArguments().getSerializable("flurry");
        if (event != null) {
            event.execute();
        }
        showCompleteDialog();
    }
}
