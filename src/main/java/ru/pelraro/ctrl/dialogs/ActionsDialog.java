package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

/**
 * Offers a list of actions under the title in "title"; the one picked is handled by
 * onActionSelected. Backing out reports RESULT_CANCELED.
 */
public abstract class ActionsDialog extends BaseDialogFragment {

    /**
     * An action shown with a title and an icon (none for an icon of 0); the tag names it for
     * tests and accessibility.
     */
    public interface DialogAction {

        String getTitle(Context context);

        String getTag(Context context);

        int getIconRes();
    }

    protected abstract ListAdapter createAdapter();

    protected abstract void onActionSelected(int position);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setAdapter(createAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionSelected(which);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResult(Activity.RESULT_CANCELED);
    }
}
