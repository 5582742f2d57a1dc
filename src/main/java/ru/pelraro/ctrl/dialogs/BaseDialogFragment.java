package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Dialog that reports its result to its target fragment, or, without one, to the activity as a
 * DialogListeners.OnDialogResultListener, under the target request code.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Sets the request code for a dialog without a target fragment.
     */
    public void setRequestCode(int requestCode) {
        setTargetFragment(null, requestCode);
    }

    protected void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    protected void setResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (getActivity() instanceof DialogListeners.OnDialogResultListener) {
            ((DialogListeners.OnDialogResultListener) getActivity()).onDialogResult(getTargetRequestCode(), resultCode, data);
        }
    }

    /**
     * Reports that the dialog was closed after the user acted on it.
     */
    protected void notifyDismissed() {
        setResult(Activity.RESULT_OK);
    }
}
