package ru.pelraro.ctrl.dialogs;

/**
 * A spinner with the given text, such as while image attachments are measured.
 */
public class ScaleProgressDialog extends ProgressDialogFragment {

    public static ScaleProgressDialog newInstance(String text) {
        ScaleProgressDialog dialog = new ScaleProgressDialog();
        dialog.setArguments(createTitleArguments(text));
        return dialog;
    }
}
