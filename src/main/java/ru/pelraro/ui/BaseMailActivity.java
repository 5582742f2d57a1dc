/*
 * Base for mail screens that coordinates account and folder authorization with the application's
 * shared data manager. When account access is denied, it either starts adding an account or asks
 * the account manager to update credentials, and keeps the waiting callback until the outcome
 * arrives. Outcomes that arrive while the activity is stopped are parked in lazy flags and static
 * pending flags, then applied in onStart. Folder denials open a single password dialog, and
 * sign-in dialog results go to a stored SetAccountEvent. It also reports lifecycle steps to the
 * application's lifecycle handler, clears push notifications and builds intents for opening
 * messages.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.LifecycleHandler;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.UpdateCredentialsDialog;
import ru.pelraro.ctrl.dialogs.DialogListeners;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.ClearFolderLoginsCommand;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.syncadapter.AccountFutureCallback;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "BaseMailActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements DialogListeners.OnDialogResultListener, AccessibilityErrorDelegate, FolderPasswordHost {

    private static final Log log = Log.getLog(BaseMailActivity.class);

    private SimpleAccessor accessor;
    private CommonDataManager dataManager;

    /**
     * Callback waiting on the current account authorization. The grant and cancel paths answer it
     * once and clear it, and it survives recreation only when it is a BaseAccessEvent.
     */
    private AccessCallBack authCallback;
    /**
     * Callback for the folder password dialog, read by the dialog through getAccessCallBack and
     * dropped by closeDialog or clearCallbacks.
     */
    private AccessCallBack folderAuthCallback;
    /**
     * Event waiting for the sign-in dialog result; it is attached in onCreate after a restore and
     * detached in onDestroy.
     */
    private SetAccountEvent setAccountEvent;
    /**
     * True from onStart until onStop; account manager outcomes are applied at once only while this
     * holds.
     */
    private boolean started;
    /**
     * Keeps updateCredentials from starting a second request while one is running; it is reset on
     * grant and on the cancel or error path.
     */
    private boolean updatingCredentials = false;
    /**
     * Allows one folder password dialog at a time; it is not saved with instance state.
     */
    private boolean folderDialogShown = false;

    /**
     * Set true in onResume and false in onStop; a folder dialog opens only while it is true.
     */
    private boolean active = true;

    /**
     * Per-instance marks that an account outcome must be applied in onStart; they are saved with
     * instance state.
     */
    private boolean needLazyCallOnAccessed;
    private boolean needLazyCallOnCancel;
    /**
     * Static, so an outcome recorded by one instance is still seen by the instance recreated after
     * it. onStart applies a lazy call only when the matching pending flag is also set.
     */
    private static boolean pendingAccessGranted;
    private static boolean pendingAccessDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data manager and accessor are set, and saved state restored, before super.onCreate,
        // so they are in place when super.onCreate restores fragments.
        dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        accessor = new SimpleAccessor(this, dataManager);
        if (savedInstanceState != null) {
            authCallback = (AccessCallBack) savedInstanceState.getSerializable("auth_callback");
            folderAuthCallback = (AccessCallBack) savedInstanceState.getSerializable("folder_auth_callback");
            setAccountEvent = (SetAccountEvent) savedInstanceState.getSerializable("set_account_event");
            needLazyCallOnAccessed = savedInstanceState.getBoolean("NeedLazyCallOnAccessed", false);
            needLazyCallOnCancel = savedInstanceState.getBoolean("NeedLazyCallOnCancel", false);
            if (setAccountEvent != null) {
                setAccountEvent.onAttach(this);
            }
        }
        super.onCreate(savedInstanceState);
        // Clears the notification of the push that opened this screen; switching account and
        // folder happens only in handlePushIntent.
        if (isPushIntent(this, getIntent())) {
            clearPushNotification();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Applies an outcome that arrived while stopped. onAuthAccessDenied marks both lazy flags,
        // so after a grant, grantAccess runs and clearLazyCallFlags also clears the cancel mark,
        // which skips the next branch.
        if (needsLazyCallOnAccessed() && pendingAccessGranted) {
            grantAccess();
            clearLazyCallFlags();
        }
        if (needsLazyCallOnCancel() && pendingAccessDenied) {
            cancelAccess();
            clearLazyCallFlags();
        }
        applyOrientation();
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean isCurrent) {
        active = isCurrent;
    }

    public SimpleAccessor getAccessor() {
        return accessor;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only BaseAccessEvent callbacks are saved; any other callback is lost when the activity
        // is recreated.
        if (authCallback instanceof BaseAccessEvent) {
            outState.putSerializable("auth_callback", authCallback);
        }
        if (folderAuthCallback instanceof BaseAccessEvent) {
            outState.putSerializable("folder_auth_callback", folderAuthCallback);
        }
        if (setAccountEvent != null) {
            outState.putSerializable("set_account_event", setAccountEvent);
        }
        outState.putBoolean("NeedLazyCallOnAccessed", needLazyCallOnAccessed);
        outState.putBoolean("NeedLazyCallOnCancel", needLazyCallOnCancel);
        super.onSaveInstanceState(outState);
    }

    protected int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (setAccountEvent != null) {
            setAccountEvent.onDetach();
        }
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActive(true);
        MailApplication mailApplication = (MailApplication) getApplication();
        // Reports the resume to the lifecycle handler; onPause reports the matching
        // onActivityStopped.
        mailApplication.getLifecycleHandler().onActivityStarted(this);
        mailApplication.updatePushTransport();
    }

    /**
     * For an error push, the account comes from "profile_id" and the folder from "folder_id",
     * which is 0 when absent. For a message push, both come from the header info, and nothing
     * changes if it is missing. Non-push intents are ignored.
     */
    protected void handlePushIntent() {
        Intent intent = getIntent();
        if (isPushIntent(this, intent)) {
            clearPushNotification();
            if (isErrorPush()) {
                setAccountAndFolder(intent.getStringExtra("profile_id"), intent.getLongExtra("folder_id", 0L));
            } else {
                MailViewFragment.HeaderInfo<?> headerInfo = readHeaderInfoFromIntent();
                if (headerInfo != null) {
                    setAccountAndFolder(headerInfo.getAccountName2(), headerInfo.getFolderId2());
                }
            }
        }
    }

    private void setAccountAndFolder(String accountName, long folderId) {
        MailboxProfile account = dataManager.getAccount(accountName);
        dataManager.setAccount(account);
        dataManager.setFolderId(folderId);
    }

    @Nullable
    private MailViewFragment.HeaderInfo<?> readHeaderInfoFromIntent() {
        return (MailViewFragment.HeaderInfo) getIntent().getSerializableExtra("extra_mail_header_info");
    }

    /**
     * Error pushes clear the profile's action error notification. Message pushes clear the
     * notification for the header's account, or nothing when there is no header.
     */
    private void clearPushNotification() {
        Intent intent = getIntent();
        if (isErrorPush()) {
            ShowNotificationTask.clearActionErrorNotification(this, intent.getStringExtra("profile_id"));
        } else {
            MailViewFragment.HeaderInfo<?> headerInfo = readHeaderInfoFromIntent();
            if (headerInfo != null) {
                ShowNotificationTask.clearNotification(this, headerInfo.getAccountName2());
            }
        }
    }

    private boolean isErrorPush() {
        return getIntent().getBooleanExtra("error_push", false);
    }

    /**
     * Stores the event so sign-in dialog results can reach it, then passes it to the accessor as
     * both arguments of access.
     */
    protected void requestAccess(SetAccountEvent setAccountEvent) {
        this.setAccountEvent = setAccountEvent;
        new SimpleAccessorWrapper(getAccessor()).access(setAccountEvent, setAccountEvent);
    }

    /**
     * True when the action is one of the two push actions or "from_push" is set; a null intent is
     * never a push intent.
     */
    public static boolean isPushIntent(Context context, Intent intent) {
        return intent != null && (context.getString(R.string.action_show_push_message).equals(intent.getAction()) ||
                context.getString(R.string.action_show_push_message_in_folder).equals(intent.getAction()) ||
                intent.getBooleanExtra("from_push", false));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Folder logins are cleared on restart whenever the lifecycle handler reports isBalanced,
        // but in onStop only when the activity is also finishing.
        if (((MailApplication) getApplication()).getLifecycleHandler().isBalanced()) {
            clearFolderLogins();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MailApplication) getApplication()).getLifecycleHandler().onActivityStopped(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        ((MailApplication) getApplication()).getLifecycleHandler().onActivityDestroyed();
        setActive(false);
        if (((MailApplication) getApplication()).getLifecycleHandler().isBalanced() && isFinishing()) {
            clearFolderLogins();
        }
    }

    @Override
    public void closeDialog() {
        folderDialogShown = false;
        folderAuthCallback = null;
    }

    /**
     * Acts only if the mailbox context had a folder login: it clears the logins locally, then
     * submits a ClearFolderLoginsCommand through the data manager.
     */
    private void clearFolderLogins() {
        MailboxContext mailboxContext = dataManager.getMailboxContext();
        if (mailboxContext.wasFolderLogin()) {
            dataManager.getMailboxContext().clearFolderLogins();
            dataManager.submitRequest(
                    CompositeCommand.createRequest(
                            getApplicationContext(),
                            mailboxContext,
                            new ClearFolderLoginsCommand(getApplicationContext(),
                                    new MailboxContextHolder(mailboxContext))),
                    1,
                    null);
        }
    }

    @Override
    public void finish() {
        // Drops the folder dialog flag and callback before finishing; overridePendingTransition(0,
        // 0) turns off the closing animation.
        if (folderDialogShown) {
            closeDialog();
        }
        super.finish();
        overridePendingTransition(0, 0);
    }

    protected void addFragment(int id, Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(id, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Answers the waiting callback with onCancelled and clears it so it is answered once. The
     * activity finishes even when no callback waits.
     */
    private void cancelAccess() {
        if (authCallback != null) {
            authCallback.onCancelled();
            authCallback = null;
        }
        finish();
    }

    /**
     * Ends the credentials update and answers the waiting callback once with onAccessed; the
     * activity stays open.
     */
    private void grantAccess() {
        setUpdatingCredentials(false);
        if (authCallback != null) {
            authCallback.onAccessed();
            authCallback = null;
        }
    }

    public void clearCallbacks() {
        this.authCallback = null;
        this.folderAuthCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 533 is the request code the add-account intent is started with in onAuthAccessDenied.
        // Any result but RESULT_OK, including Back, denies access and finishes.
        if (requestCode == 533) {
            if (resultCode != RESULT_OK) {
                denyAccess();
            } else {
                grantAccessFromResult();
            }
        }
    }

    private void grantAccessFromResult() {
        setUpdatingCredentials(false);
        if (authCallback != null) {
            authCallback.onAccessed();
            authCallback = null;
        }
    }

    /**
     * Same steps as cancelAccess: the callback is cancelled and the activity finishes.
     */
    private void denyAccess() {
        if (authCallback != null) {
            authCallback.onCancelled();
            authCallback = null;
        }
        finish();
    }

    /**
     * Receives the outcome of updateCredentials. Success records a static grant; cancel or error
     * records a static denial. If the activity is started, the outcome is applied at once and the
     * lazy flags are cleared; otherwise the matching lazy flag is marked for onStart.
     */
    final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            new AccountFutureCallback(result) {
                @Override
                public void onAccountSuccess(String accountName) {
                    BaseMailActivity.this.setPendingAccessGranted();
                    if (started) {
                        BaseMailActivity.this.grantAccess();
                        BaseMailActivity.this.clearLazyCallFlags();
                    } else {
                        BaseMailActivity.this.markLazyCallOnAccessed();
                    }
                }

                @Override
                public void onAccountCancelled() {
                    resetAccountState();
                }

                @Override
                public void onAccountError() {
                    resetAccountState();
                }

                // Cancel and error share this path, which also ends the credentials update so a
                // later denial can start a new one.
                private void resetAccountState() {
                    BaseMailActivity.this.setPendingAccessDenied();
                    BaseMailActivity.this.setUpdatingCredentials(false);
                    if (started) {
                        BaseMailActivity.this.cancelAccess();
                        BaseMailActivity.this.clearLazyCallFlags();
                    } else {
                        BaseMailActivity.this.markLazyCallOnCancel();
                    }
                }
            };
        }
    };

    @Override
    public void onAuthAccessDenied(String accountType, AccessCallBack callback) {
        authCallback = callback;
        // With no value, the add-account flow starts. Its callback runs on the main looper,
        // launches the authenticator's intent with request code 533 and denies access if the
        // result can't be read. Otherwise the value is used as the name of the account whose
        // credentials are updated.
        if (TextUtils.isEmpty(accountType)) {
            AccountManager am = AccountManager.get(this);
            am.addAccount("com.my.mail", "ru.pelraro", null, null, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle bundle = future.getResult();
                        Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                        startActivityForResult(intent, 533);
                    } catch (Exception e) {
                        e.printStackTrace();
                        denyAccess();
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } else if (!isFinishing() && !needsLazyCallOnCancel()) {
            // Runs only when not finishing and no cancel is already marked, and a cancel stays
            // marked while an earlier update is outstanding. Both lazy flags are set so whichever
            // outcome arrives while stopped is applied in onStart, and the static pending flags
            // are cleared so an older outcome is not replayed.
            ShowNotificationTask.clearNotification(this, accountType);
            markLazyCallOnAccessed();
            markLazyCallOnCancel();
            clearPendingAccessGranted();
            clearPendingAccessDenied();
            updateCredentials(accountType);
        }
    }

    /**
     * Skipped while an update is running. Clears the stored password first, puts the current
     * profile type in the options bundle and passes this activity so the account manager can start
     * the authenticator's screen. The null handler makes accountCallback run on the main thread.
     */
    private void updateCredentials(String accountType) {
        if (!isUpdatingCredentials()) {
            setUpdatingCredentials(true);
            Account account = new Account(accountType, "com.my.mail");
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            accountManager.clearPassword(account);
            Bundle data = new Bundle();
            data.putString("mailru_accountType", getDataManager().getMailboxContext().getProfile().getType().toString());
            accountManager.updateCredentials(account, "ru.pelraro", data, this, accountCallback, null);
        }
    }

    /**
     * The callback hears of the denial at once. The password dialog opens only for a non-null
     * folder, when none is already shown and the activity is active.
     */
    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack authCallback) {
        if (!isFinishing()) {
            if (authCallback != null) {
                authCallback.onAccessDenied();
            }
            if (folder != null && !folderDialogShown && getActive()) {
                folderDialogShown = true;
                folderAuthCallback = authCallback;
                // A dialog left under the same tag, for example one restored after recreation, is
                // dismissed so only one is visible.
                DialogFragment oldDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("FolderPassword");
                if (oldDialog != null) {
                    oldDialog.dismissAllowingStateLoss();
                }
                FolderPasswordDialog dialog = FolderPasswordDialog.newInstance(folder);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialog, "FolderPassword");
                // Allowing state loss lets the dialog be added even after instance state was
                // saved.
                ft.commitAllowingStateLoss();

            }
        }
    }

    @Override
    public AccessCallBack getAccessCallBack() {
        return folderAuthCallback;
    }

    public void openMessage(MailViewFragment.HeaderInfo<?> headerInfo) {
        // Drafts open in the editor, other messages in the reader
        Intent intent = headerInfo.getFolderId2() == 500001L ?
                new Intent(getString(R.string.action_draft)).addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("extra_new_mail_params",
                                new NewMailParameters.NewMailParametersBuilder().setHeaderInfo(headerInfo)
                                        .setMessageId(headerInfo.getMessageId2())
                                        .build()) : getReadIntent(headerInfo);
        // Results come back with request code 9643, which this class's onActivityResult does not
        // handle itself.
        startActivityForResult(intent, 9643);
    }

    /**
     * Messages in a search folder open in the search reader, with a search built from the current
     * folder id; all others open in the ordinary reader.
     */
    protected Intent getReadIntent(MailViewFragment.HeaderInfo<?> headerInfo) {
        return isSearchFolder()
                ? buildSearchIntent(headerInfo, MailboxSearch.forVirtualFolder(dataManager.getCurrentFolderId()))
                : buildOrdinalIntent(headerInfo);
    }

    protected Intent buildSearchIntent(MailViewFragment.HeaderInfo<?> headerInfo, MailboxSearch search) {
        Intent intent = new Intent(getString(R.string.action_read_search_message));
        intent.putExtra("extra_search", search);
        intent.setFlags(65536);
        intent.putExtra("extra_mail_header_info", headerInfo);
        return intent;
    }

    protected Intent buildOrdinalIntent(MailViewFragment.HeaderInfo<?> headerInfo) {
        Intent intent = new Intent(getString(R.string.action_read_ordinal_message));
        intent.setFlags(65536);
        intent.putExtra("extra_mail_header_info", headerInfo);
        return intent;
    }

    private boolean isSearchFolder() {
        long folderId = dataManager.getCurrentFolderId();
        return folderId == -3L || folderId == -2L;
    }

    /**
     * Request code 3231 routes the dialog's result to onDialogResult.
     */
    public void showSignInDialog(MailboxProfile profile) {
        UpdateCredentialsDialog dialog = UpdateCredentialsDialog.newInstance(this, profile);
        dialog.setRequestCode(3231);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "SignIn");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(int requestedCode, int resultCode, Intent data) {
        // Ignored when no SetAccountEvent waits. RESULT_OK passes the chosen action on and
        // anything else counts as cancel; the event is then dropped so it is answered only once.
        if (requestedCode == 3231) {
            if (setAccountEvent != null) {
                if (resultCode == RESULT_OK) {
                    handleCredentialsAction((UpdateCredentialsDialog.UpdateCredentialsActions)
                            data.getSerializableExtra("extra_item_click_action"));
                } else {
                    setAccountEvent.onCancelButtonClick();
                }
                setAccountEvent = null;
            }
        }
    }

    private void handleCredentialsAction(UpdateCredentialsDialog.UpdateCredentialsActions action) {
        // Any action other than SIGN_IN or DISCONNECT is treated as cancel.
        switch (action) {
            case SIGN_IN:
                setAccountEvent.onSignInButtonClick();
                break;
            case DISCONNECT:
                setAccountEvent.onDisconnectButtonClick();
                break;
            default:
                setAccountEvent.onCancelButtonClick();
                break;
        }
    }

    private void setUpdatingCredentials(boolean updatingCredentials) {
        this.updatingCredentials = updatingCredentials;
    }

    private boolean isUpdatingCredentials() {
        return updatingCredentials;
    }

    /**
     * Both marks are cleared together, so applying one outcome also discards the other.
     */
    private void clearLazyCallFlags() {
        needLazyCallOnAccessed = false;
        needLazyCallOnCancel = false;
    }

    private void markLazyCallOnAccessed() {
        needLazyCallOnAccessed = true;
    }

    private void markLazyCallOnCancel() {
        needLazyCallOnCancel = true;
    }

    private boolean needsLazyCallOnCancel() {
        return needLazyCallOnCancel;
    }

    private boolean needsLazyCallOnAccessed() {
        return needLazyCallOnAccessed;
    }

    private void clearPendingAccessDenied() {
        pendingAccessDenied = false;
    }

    private void clearPendingAccessGranted() {
        pendingAccessGranted = false;
    }

    private void setPendingAccessDenied() {
        pendingAccessDenied = true;
    }

    private void setPendingAccessGranted() {
        pendingAccessGranted = true;
    }

    /**
     * True when the started count minus one equals the stopped count: 3 started and 2 stopped
     * gives true, while 3 and 1 gives false.
     */
    public boolean isLastActivity() {
        LifecycleHandler handler = ((MailApplication) getApplication()).getLifecycleHandler();
        return handler.getStartedCount() - 1 == handler.getStoppedCount();
    }
}
