package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Progress dialog that deletes the folder under "folder" and reports RESULT_OK when done.
 */
public class DeleteFolderDialog extends BaseAccessDialog {

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        Bundle args = createProgressArguments(0, R.string.operation_is_in_progress);
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startAccess() {
        startAccess(new DeleteFolderEvent(this));
    }

    private static class DeleteFolderEvent extends DialogFragmentAccessEvent<DeleteFolderDialog> {

        protected DeleteFolderEvent(DeleteFolderDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().deleteFolder(holder, (MailBoxFolder) getFragment().getArguments().getSerializable("folder"), this);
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
