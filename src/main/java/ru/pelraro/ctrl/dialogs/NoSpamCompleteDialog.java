package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

/**
 * Progress dialog that marks the mails listed under "mail_ids" as not spam.
 */
public class NoSpamCompleteDialog extends BaseAccessDialog {

    static BaseProgressDialog newInstance(String... ids) {
        BaseProgressDialog dialog = new NoSpamCompleteDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("mail_ids", ids);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void startAccess() {
        startAccess(new MarkNoSpamAccessEvent(this));
    }

    private static class MarkNoSpamAccessEvent extends DialogFragmentAccessEvent<NoSpamCompleteDialog> {

        protected MarkNoSpamAccessEvent(NoSpamCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().markNoSpam(holder, this, getFragment().getArguments().getStringArray("mail_ids"));
        }

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            getFragment().dismissAllowingStateLoss();
            getFragment().setResult(Activity.RESULT_OK);
        }

        @Override
        public boolean onCancelled() {
            getFragment().dismissAllowingStateLoss();
            return true;
        }
    }
}
