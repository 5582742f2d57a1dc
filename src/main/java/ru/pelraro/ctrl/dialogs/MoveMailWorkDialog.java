/*
 * Progress dialog that moves the stored mail ids into a folder. newInstance saves the ids and the
 * folder id, and startAccess hands a MoveMailAccessEvent to the base access flow. The event's
 * access method reads both values back and calls the data manager's moveMail. Completion dismisses
 * the dialog and sets RESULT_OK, while cancellation only dismisses it.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class MoveMailWorkDialog extends BaseAccessDialog {

    /**
     * The destination folder is stored under "folder_id" next to "mail_ids"; MoveToBinDialog calls
     * this with 500002.
     */
    public static BaseProgressDialog newInstance(long folderId, String... ids) {
        BaseProgressDialog dialog = new MoveMailWorkDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("mail_ids", ids);
        bundle.putLong("folder_id", folderId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void startAccess() {
        startAccess(new MoveMailAccessEvent(this));
    }

    /**
     * The class is static nested, so it holds no hidden outer reference and works on the dialog
     * only through getFragment.
     */
    private static class MoveMailAccessEvent extends DialogFragmentAccessEvent<MoveMailWorkDialog> {

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            finish((MoveMailWorkDialog) fragment, command);
        }

        protected MoveMailAccessEvent(MoveMailWorkDialog activity) {
            super(activity);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Bundle arguments = getFragment().getArguments();
            long folderId = arguments.getLong("folder_id");
            String[] mailIds = arguments.getStringArray("mail_ids");
            getDataManager().moveMail(holder, folderId, this, mailIds);
        }

        @Override
        public boolean onCancelled() {
            getFragment().dismissAllowingStateLoss();
            return true;
        }

        public void finish(MoveMailWorkDialog dialog, MailCommand command) {
            // The dialog is dismissed before the result is set, which matches the order used by
            // MarkSpamWorkDialog.
            getFragment().dismissAllowingStateLoss();
            getFragment().setResult(Activity.RESULT_OK);
        }

    }

}
