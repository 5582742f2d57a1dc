package ru.pelraro.ctrl.dialogs;

import android.content.Intent;

/**
 * Listeners of dialogs shown without a target fragment.
 */
public final class DialogListeners {

    private DialogListeners() {
    }

    /**
     * The activity receives the result of such a dialog under the dialog's request code.
     */
    public interface OnDialogResultListener {

        void onDialogResult(int requestCode, int resultCode, Intent data);
    }
}
