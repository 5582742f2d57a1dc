/*
 * A dialog that asks the data manager whether the senders of the given mail ids are in the address
 * book, before marking those mails as spam. BaseAccessDialog calls startAccess, which builds a
 * CheckSenderAccessEvent. That event runs the check through checkSpamSenderInAddressbook and feeds
 * progress through ProgressHandler. The handler shows a spinner when the command asks for one. On
 * completion the spinner is hidden and this dialog dismisses itself. It then opens
 * MarkSpamSettingsDialog when no address-book sender was found, or otherwise MarkSpamDialog with a
 * message listing the senders found. The "mail_ids" and "flurry" arguments are passed unchanged to
 * whichever dialog follows.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.util.FlurryEvent;

public class CheckSenderInAddressBookCompleteDialog extends BaseAccessDialog {

    /**
     * Non-null while this instance has added the spinner. It stops a second spinner from being
     * added.
     */
    private ScaleProgressDialog progressFragment;

    /**
     * Same as the two-argument factory, with no analytics event.
     */
    public static CheckSenderInAddressBookCompleteDialog newInstance(String... mailIds) {
        return newInstance(null, mailIds);
    }

    public static CheckSenderInAddressBookCompleteDialog newInstance(FlurryEvent flurryEvent, String... mailIds) {
        CheckSenderInAddressBookCompleteDialog dialog = new CheckSenderInAddressBookCompleteDialog();
        Bundle args = new Bundle();
        // These keys are read back in startAccess, access and handleComplete, so they must match
        // exactly.
        args.putStringArray("mail_ids", mailIds);
        args.putSerializable("flurry", flurryEvent);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startAccess() {
        // The event read here is null when the dialog was created through the one-argument
        // factory.
        startAccess(new CheckSenderAccessEvent(this, (FlurryEvent) getArguments().getSerializable("flurry")));
    }

    private void showProgress() {
        progressFragment = ScaleProgressDialog.newInstance((String) getResources().getText(R.string.loading_progress));
        // The spinner reports to this dialog's own target fragment with request code 132. The
        // commit allows state loss, so the spinner can be added even after the activity has saved
        // its state.
        progressFragment.setTargetFragment(getTargetFragment(), 132);
        getFragmentManager().beginTransaction().add(progressFragment, "tag_selsec_emails_spinner").commitAllowingStateLoss();
    }

    private void hideProgress() {
        ScaleProgressDialog dialog;
        // The spinner is found by its tag rather than through the field, so a spinner already in
        // the fragment manager is found even when progressFragment is null. The field is cleared
        // only when a spinner is found.
        Fragment fragment = getFragmentManager().findFragmentByTag("tag_selsec_emails_spinner");
        if (fragment != null) {
            dialog = (ScaleProgressDialog) fragment;
            dialog.dismissAllowingStateLoss();
            progressFragment = null;
        }
    }
    /**
     * Only NEED_SHOW_PROGRESS has an effect; any other progress value is ignored.
     */
    private void onProgressChanged(GetEmailsInAddressbookCmd.ProgressData progress) {
        if (progress.equals(GetEmailsInAddressbookCmd.ProgressData.NEED_SHOW_PROGRESS)) {
            if (progressFragment == null) {
                showProgress();
            }
        }
    }

    /**
     * Progress arrives as an untyped object. It is cast to ProgressData and forwarded to whichever
     * dialog is currently attached as the progress target.
     */
    protected static class ProgressHandler extends ProgressDetachable {

        @Override
        protected void handleProgress(Object obj) {
            dispatchProgress((GetEmailsInAddressbookCmd.ProgressData) obj);
        }

        public ProgressHandler(CheckSenderInAddressBookCompleteDialog fragment) {
            super(fragment);
        }

        protected void dispatchProgress(GetEmailsInAddressbookCmd.ProgressData progress) {
            ((CheckSenderInAddressBookCompleteDialog) getProgressTarget()).onProgressChanged(progress);
        }
    }

    private static class CheckSenderAccessEvent extends DialogFragmentAccessEvent {

        private final FlurryEvent flurryEvent;
        private final ProgressHandler progressHandler;

        /**
         * Both onAttach overloads go through attachDialog, so the base event and the progress
         * handler always move to the same fragment together.
         */
        @Override
        public void onAttach(Fragment f) {
            attachDialog((CheckSenderInAddressBookCompleteDialog) f);
        }

        @Override
        public void onAttach(Object f) {
            attachDialog((CheckSenderInAddressBookCompleteDialog) f);
        }

        @Override
        public void onComplete(Fragment f, MailCommand cmd) {
            handleComplete((CheckSenderInAddressBookCompleteDialog) f, cmd);
        }

        protected CheckSenderAccessEvent(CheckSenderInAddressBookCompleteDialog dialog, FlurryEvent flurryEvent) {
            super(dialog);
            this.flurryEvent = flurryEvent;
            // The handler starts out pointing at the dialog that was just passed to the super
            // constructor.
            progressHandler = new ProgressHandler((CheckSenderInAddressBookCompleteDialog) getFragment());
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {

            CheckSenderInAddressBookCompleteDialog fragment = (CheckSenderInAddressBookCompleteDialog) getFragment();
            Bundle args = fragment.getArguments();

            // This event receives the completion, while progressHandler receives the progress
            // updates for the same command.
            getDataManager().checkSpamSenderInAddressbook(accessCallBackHolder, this, progressHandler, args.getStringArray("mail_ids"));
        }

        @Override
        public boolean onCancelled() {

            // Returning true after the dismiss reports the cancellation as handled.
            CheckSenderInAddressBookCompleteDialog fragment = (CheckSenderInAddressBookCompleteDialog) getFragment();
            fragment.dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Both objects are detached so that neither keeps the old fragment after detach.
            progressHandler.onDetach();
        }

        public void attachDialog(CheckSenderInAddressBookCompleteDialog fragment) {
            super.onAttach(fragment);
            progressHandler.onAttach(fragment);
        }

        /**
         * The spinner is hidden before this dialog dismisses, because both go through the fragment
         * manager. cmd must be a GetEmailsInAddressbookCmd. The follow-up dialog targets this
         * dialog's target fragment with request code 32 (REQUEST_CODE_SPAM_COMPLETE), so its
         * result goes to the original screen and not to the dismissed dialog.
         */
        public void handleComplete(CheckSenderInAddressBookCompleteDialog fragment, MailCommand cmd) {
            fragment.hideProgress();
            Bundle args = fragment.getArguments();

            DialogFragment spamComplete = null;

            CheckSenderInAddressBookCompleteDialog checkSenderDialog = (CheckSenderInAddressBookCompleteDialog) getFragment();
            checkSenderDialog.dismissAllowingStateLoss();

            GetEmailsInAddressbookCmd checkSenderCommand = (GetEmailsInAddressbookCmd) cmd;
            if (checkSenderCommand.getEmails().isEmpty()) {
                spamComplete = MarkSpamSettingsDialog.newInstance(flurryEvent, args.getStringArray("mail_ids"));
            } else {
                // For example, the emails ["a@x", "b@y"] become "a@x,b@y", which is inserted into
                // the email_in_addressbook string.
                String emails = TextUtils.join(",", checkSenderCommand.getEmails());
                String complete = checkSenderDialog.getActivity().getResources().getString(R.string.email_in_addressbook, emails);
                spamComplete = MarkSpamDialog.newInstance(complete, flurryEvent, args.getStringArray("mail_ids"));
            }
            spamComplete.setTargetFragment(fragment.getTargetFragment(), RequestsCodes.REQUEST_CODE_SPAM_COMPLETE.getCode());
            fragment.getFragmentManager().beginTransaction().add(spamComplete, "MarkSpamComplete").commitAllowingStateLoss();
        }
    }

}
