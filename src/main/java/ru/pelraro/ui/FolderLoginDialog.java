/*
 * Shows a progress dialog while logging into a password-protected mailbox folder, then routes the
 * outcome back to the host activity. onAttach casts the activity to AccessibilityErrorDelegate and
 * FolderPasswordHost, takes its access callback and reads the folder from the arguments.
 * startAccess runs a FolderLoginEvent, whose access method selects the folder on the mailbox
 * context and issues a FolderLoginCommand with the stored password. On completion, handleResult
 * uses the cancel flag, the result type and the status to choose one of five outcomes, report it
 * through the host callbacks and close the dialog.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.mailbox.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "FolderLoginProgressDialog")
public class FolderLoginDialog extends BaseAccessDialog {
    private static final Log LOG = Log.getLog(FolderLoginDialog.class);
    /**
     * The host activity must implement both AccessibilityErrorDelegate and FolderPasswordHost, or
     * the casts in onAttach throw ClassCastException.
     */
    private AccessibilityErrorDelegate accessibilityErrorDelegate;
    private MailBoxFolder folder;
    /**
     * Obtained from the host when attaching and may be null, so handleResult checks it before each
     * use.
     */
    private AccessCallBack accessCallBack;
    private FolderPasswordHost activityCallbacks;

    public static FolderLoginDialog newInstance(MailBoxFolder folder, String folderPassword) {
        FolderLoginDialog dialog = new FolderLoginDialog();
        dialog.setArguments(createArguments(folder, folderPassword));
        return dialog;
    }

    protected static Bundle createArguments(MailBoxFolder folder, String folderPassword) {
        // Passes no title (0) and a generic in-progress message; the password goes into the
        // arguments so the event can read it later.
        Bundle args = createProgressArguments(0, R.string.operation_is_in_progress);
        args.putSerializable("folder", folder);
        args.putString("folderPassword", folderPassword);
        return args;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        accessibilityErrorDelegate = (AccessibilityErrorDelegate) activity;
        activityCallbacks = (FolderPasswordHost) activity;
        accessCallBack = activityCallbacks.getAccessCallBack();
        folder = (MailBoxFolder)(getArguments().getSerializable("folder"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy recreated from saved state dismisses itself at once, so only a freshly created
        // dialog stays on screen.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void startAccess() {
        startAccess(new FolderLoginEvent(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads the arguments on every call instead of the field, so it works even before onAttach has
     * set the field.
     */
    public MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    public String getFolderPassword() {
        return getArguments().getString("folderPassword");
    }

    @Log.LogConfig(logLevel = Log.Level.D, logTag = "FolderLoginEvent")
    private static class FolderLoginEvent extends DialogFragmentAccessEvent {
        private static final Log LOG = Log.getLog(FolderLoginEvent.class);

        @Override
        public void onComplete(Fragment fragment, MailCommand mailCommand) {
            handleResult((FolderLoginDialog) fragment, mailCommand);
        }

        protected FolderLoginEvent(FolderLoginDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            // Selects the folder on the shared mailbox context first; that same context object is
            // then handed to loginInFolder together with the command.
            BaseMailboxContext context = (BaseMailboxContext) getDataManager().getMailboxContext();
            context.setFolder(((FolderLoginDialog) getFragment()).getFolder().getId());
            FolderLoginCommand cmd = new FolderLoginCommand(((FolderLoginDialog) getFragment()).getFolder().getId(),
                    ((FolderLoginDialog) getFragment()).getFolderPassword());
            getDataManager().loginInFolder(callBack, context, cmd, this);
        }

        public void handleResult(FolderLoginDialog dialog, MailCommand mailCommand) {
            // The base onComplete runs first; after that the outcome is chosen from the cancel
            // flag and the result.
            super.onComplete(dialog, mailCommand);
            final FolderLoginDialog fragment = (FolderLoginDialog) getFragment();
            if (!mailCommand.isCancelled()) {
                // Access denied is reported with the login of the context's profile; this requires
                // the completed command to be a CompositeCommand, otherwise the cast throws.
                if (mailCommand.getResult() instanceof CommandResult.AccessDeniedResult) {
                    onAuthAccessDenied(((CompositeCommand) mailCommand)
                            .getMailboxContext().getProfile().getLogin(), this);
                } else if (mailCommand.getResult() instanceof CommandResult.ErrorResult) {
                    // A plain error result closes the dialog, shows the invalid-password toast and
                    // calls the event's inherited onFolderAccessDenied with the folder and
                    // callback.
                    dismissWithSuccess(fragment);
                    Toast.makeText(fragment.getActivity(), R.string.folder_login_invalid_password, Toast.LENGTH_SHORT).show();
                    onFolderAccessDenied(fragment.folder, fragment.accessCallBack);
                } else if (ServerCommandBase.statusOK(mailCommand.getResult())) {
                    // On an OK status the callback, if present, is notified before the dialog
                    // closes.
                    if (fragment.accessCallBack != null) {
                        fragment.accessCallBack.onAccessed();
                    }
                    dismissWithSuccess(fragment);
                } else {
                    // Any other status shows a generic error toast and reports the denial directly
                    // through the activity's delegate.
                    Toast.makeText(fragment.getActivity(), R.string.folder_login_error, Toast.LENGTH_SHORT).show();
                    fragment.accessibilityErrorDelegate.onFolderAccessDenied(fragment.folder, fragment.accessCallBack);
                    dismissWithSuccess(fragment);
                }
            } else if (fragment.accessCallBack != null && !fragment.accessCallBack.onCancelled()) {
                fragment.activityCallbacks.onFolderSelected(fragment.folder);
            }
        }

        /**
         * Used on success and failure paths alike; it closes without a state-loss check and also
         * asks the host to close its dialog.
         */
        private void dismissWithSuccess(FolderLoginDialog fragment) {
            fragment.dismissAllowingStateLoss();
            fragment.activityCallbacks.closeDialog();
        }
    }
}
