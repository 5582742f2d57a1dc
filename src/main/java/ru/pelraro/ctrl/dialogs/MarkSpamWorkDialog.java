/*
 * Progress dialog that marks the stored ids as spam. newInstance saves the ids, and startAccess
 * hands a MarkSpamAccessEvent to the base access flow. The event's access method calls the data
 * manager's markAsSpam. Completion dismisses the dialog and sets RESULT_OK, while cancellation
 * only dismisses it.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class MarkSpamWorkDialog extends BaseAccessDialog {

    static BaseProgressDialog newInstance(String... ids) {
        BaseProgressDialog dialog = new MarkSpamWorkDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("mail_ids", ids);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void startAccess() {
        startAccess(new MarkSpamAccessEvent(this));
    }

    /**
     * The class is static nested, so it holds no hidden outer reference and reaches the dialog
     * only through getFragment.
     */
    private static class MarkSpamAccessEvent extends DialogFragmentAccessEvent<MarkSpamWorkDialog> {

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            finish((MarkSpamWorkDialog) fragment, command);
        }

        protected MarkSpamAccessEvent(MarkSpamWorkDialog activity) {
            super(activity);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The ids are read from the fragment arguments rather than from a field, so they
            // survive the fragment being recreated.
            final Bundle arguments = getFragment().getArguments();
            getDataManager().markAsSpam(holder, this, (String[]) arguments.getStringArray("mail_ids"));
        }

        @Override
        public boolean onCancelled() {
            getFragment().dismissAllowingStateLoss();
            return true;
        }

        public void finish(MarkSpamWorkDialog dialog, MailCommand command) {
            // The dialog is dismissed first and the result set afterwards, both through
            // getFragment() rather than through the dialog parameter.
            getFragment().dismissAllowingStateLoss();
            getFragment().setResult(Activity.RESULT_OK);
        }

    }

}
