/*
 * Composes, sends and saves new mail messages, using four recipient fields (to, copy, blind copy
 * and a combined copy/blind-copy field), a subject, a body that ends with the account signature,
 * and a horizontal gallery of attachments. Sending and draft saving take one path: the send menu
 * item or the save-draft dialog calls startCalcSizes, which runs CalcImageAttachSizes in the
 * background. CalcSizesCallback then either shows a scale dialog, whose answer returns through
 * onActivityResult with request code 118 or 119, or calls sendIfValid or saveDraftIfValid
 * directly. These run the validators and execute a SendMessageEvent or SaveDraftEvent, which shows
 * the progress dialog and ends in onSendResult. AttachmentsEditor holds the attachment state, and
 * its change listener refreshes the labels and gallery. The login field drives the action bar
 * title or account spinner and the signature, and all fields are saved in onSaveInstanceState and
 * read back in onCreate and restoreState.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.text.BidiFormatter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ActionsDialog;
import ru.pelraro.ctrl.dialogs.ActionsDialog.DialogAction;
import ru.pelraro.ctrl.dialogs.BaseConfirmDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.ctrl.dialogs.ScaleProgressDialog;
import ru.pelraro.ctrl.dialogs.SendErrorDialog;
import ru.pelraro.ctrl.dialogs.SendProgressDialog;
import ru.pelraro.fragments.adapter.AttachmentSpacingDecoration;
import ru.pelraro.fragments.adapter.AttachmentsAdapter2;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.fragments.mailbox.AttachItemAnimator;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.fragments.settings.PhotoCaptureListener;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.progress.AttachLoadingProgress;
import ru.pelraro.mailbox.cmd.sendmessage.DefaultSendMailParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParamsFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.attach.AttachEntriesFactory;
import ru.pelraro.share.attach.PathExtractor;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.FileTypeUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * The host activity must extend BaseMailActivity; onAttach throws IllegalArgumentException for any
 * other host.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractAccessFragment implements PhotoCaptureListener, BackPressHandler
{

	private static final Log LOG = Log.getLog(NewMailFragment.class);

	/**
	 * Executed once from onCreate; it completes only when the data manager's authorisation check
	 * passes.
	 */
	private static class AuthCheckEvent extends FragmentAccessEvent<NewMailFragment>
	{

		protected AuthCheckEvent(final NewMailFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			// checkAuthAccessOrThrow throws AccessibilityException when access is denied, so
			// onEventComplete is reached only after a successful check.
			getDataManager().checkAuthAccessOrThrow();
			onEventComplete();
		}
	}

	/**
	 * Sends the composed message: it builds parameters from the fragment, starts sending through
	 * the data manager with itself as completion listener, and shows the progress dialog with the
	 * returned Cancellable. Subclasses change the builder, progress text and success text through
	 * the three protected hooks.
	 */
	@Log.LogConfig(logLevel = Log.Level.D, logTag = "SendMessageEvent")
	static class SendMessageEvent extends FragmentAccessEvent
	{

		private static final transient Log LOG = Log.getLog(SendMessageEvent.class);

		/**
		 * Runs after the super constructor has stored the fragment, so getFragment() is already
		 * set here; the handler is attached and detached together with the event, so progress
		 * reaches the current fragment instance.
		 */
		private final ProgressHandler progressHandler = new ProgressHandler((NewMailFragment) getFragment());

		protected SendMessageEvent(final NewMailFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			final SendMailParameters.Builder sendParams = buildSendParams();
			// The event passes itself as listener, so onComplete and onCancelled below receive the
			// command's outcome.
			final Cancellable cancellable = getDataManager().startSendingMailMessage(
					((NewMailFragment) getFragment()).getLogin(), accessCallBackHolder, sendParams, this);
			((NewMailFragment) getFragment()).sendWithText(
					((NewMailFragment) getFragment()).getResources().getText(getProgressTextRes()), cancellable);
		}

		@Override
		public void onComplete(final Fragment fragment, final MailCommand command)
		{
			NewMailFragment newMailFragment = (NewMailFragment) fragment;
			onSendComplete(newMailFragment, command);
		}

		public void onSendComplete(final NewMailFragment fragment, final MailCommand command)
		{
			fragment.onSendResult(command, getSuccessTextRes());
		}

		/**
		 * Chooses which builder the factory creates; SaveDraftEvent overrides this to get a draft
		 * builder instead of a send builder.
		 */
		protected SendMailParameters.Builder applySendParams(SendMailParamsFactory commandBuilder)
		{
			return commandBuilder.createSendBuilder();
		}

		protected int getProgressTextRes()
		{
			return R.string.mailbox_sending_message;
		}

		protected int getSuccessTextRes()
		{
			return R.string.mapp_send_success;
		}

		/**
		 * When the fragment is still added, it starts ClearTaskActivity in a new task that clears
		 * the old one, then finishes the current activity; it returns true only in that case,
		 * otherwise false so the cancellation counts as unhandled.
		 */
		@Override
		public boolean onCancelled()
		{
			boolean isHandled = false;
			if (((NewMailFragment) getFragment()).isAdded()) {
				FragmentActivity activity = ((NewMailFragment) getFragment()).getActivity();
				final Intent intent = new Intent(activity, ClearTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				activity.finish();
				isHandled = true;
			}
			return isHandled;
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			progressHandler.onDetach();
		}

		/**
		 * Both onAttach overloads route here, so the event and its progress handler are always
		 * bound to the same fragment.
		 */
		public void attachTo(final NewMailFragment fragment)
		{
			super.onAttach(fragment);
			progressHandler.onAttach(fragment);
		}

		@Override
		public void onAttach(final Object obj)
		{
			attachTo((NewMailFragment) obj);
		}

		@Override
		public void onAttach(final Fragment fragment)
		{
			attachTo((NewMailFragment) fragment);
		}

		/**
		 * The factory from createSendCommand gets the progress handler, applySendParams picks the
		 * send or draft builder, and the fragment then fills in recipients, subject, body and
		 * attachments.
		 */
		private SendMailParameters.Builder buildSendParams()
		{
			final SendMailParameters.Builder commandBuilder = applySendParams(
					((NewMailFragment) getFragment()).createSendCommand(progressHandler));
			fillSendParams(commandBuilder);
			return commandBuilder;
		}

		private void fillSendParams(final SendMailParameters.Builder commandBuilder)
		{
			((NewMailFragment) getFragment()).fillSendParameters(commandBuilder);
		}
	}

	/**
	 * Same flow as sending, but it builds a draft and uses the draft progress and success texts;
	 * success still finishes the activity through onSendResult.
	 */
	private static class SaveDraftEvent extends SendMessageEvent
	{
		protected SaveDraftEvent(final NewMailFragment fragment)
		{
			super(fragment);
		}

		@Override
		protected SendMailParameters.Builder applySendParams(final SendMailParamsFactory commandBuilder)
		{
			return commandBuilder.createDraftBuilder();
		}

		@Override
		protected int getProgressTextRes()
		{
			return R.string.mapp_save_draft_progress;
		}

		@Override
		protected int getSuccessTextRes()
		{
			return R.string.mapp_save_drafts_success;
		}
	}

	/**
	 * Marks a recipient view active while its input has focus and inactive when focus leaves.
	 */
	private static class CompoundFocusListener implements View.OnFocusChangeListener
	{

		private CompoundLetterView wrapView;

		public CompoundFocusListener(final CompoundLetterView wrapView)
		{
			this.wrapView = wrapView;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			wrapView.setActive(hasFocus);
		}

	}

	/**
	 * Kept so dismissScaleProgress can close the dialog opened by showScaleProgress once the size
	 * calculation completes.
	 */
	private ScaleProgressDialog scaleProgressDialog;

	/**
	 * Non-null only between showAttachPopup and dismissAttachPopup.
	 */
	private ru.pelraro.fragments.view.ActionsPopupWindow attachPopup;

	/**
	 * The signature text that the body currently ends with; updateSignature sets it to null once
	 * the body no longer ends with it, and after that account switches leave the body alone.
	 */
	private String signature;

	/**
	 * Login of the chosen account; it picks the signature and the action bar title or spinner
	 * entry, and is passed to startSendingMailMessage.
	 */
	private String login;

	/**
	 * Set by onPhotoPathCreated, kept across recreation under "new_photo_file_path", and read when
	 * the request code 11 result arrives.
	 */
	private String newPhotoFilePath;

	/**
	 * Rebuilt on each setupActionBar call; refreshAccountIfChanged compares its count with the
	 * current number of accounts.
	 */
	private ru.pelraro.fragments.adapter.AccountsSpinnerAdapter accountAdapter;

	/**
	 * Moves focus to the view named by the sender's nextFocusDown id; the request is posted so it
	 * runs after the current event has been handled, and nothing happens when no next id is set.
	 */
	private EditableLetterView.OnFocusDownListener focusDownListener = new EditableLetterView.OnFocusDownListener()
	{

		@Override
		public void onFocusDown(View v)
		{
			int nextViewId = v.getNextFocusDownId();
			if (nextViewId != View.NO_ID) {
				final View nextView = getView().findViewById(nextViewId);
				if (nextView != null) {
					nextView.post(new Runnable()
					{
						@Override
						public void run()
						{
							nextView.requestFocus();
						}
					});
				}
			}
		}

	};

	private MailApplication app;

	protected EditText subjectView;

	protected EditText bodyView;

	protected AddressbookAutoCompleteAdapter addressAdapter;

	protected AlertDialogBuilder errorDialog;

	protected AttachmentsEditor attachmentsEditor;

	/**
	 * Passed as the From value in fillSendParameters.
	 */
	protected String sender;

	/**
	 * Taken from the host BaseMailActivity in onAttach.
	 */
	protected SimpleAccessor accessor3;

	protected CommonDataManager dataManager;

	protected CompoundLetterView toView;

	protected CompoundLetterView copyView;

	protected CompoundLetterView blindCopyView;

	/**
	 * Combined copy/blind-copy field: it is saved, restored and receives the self address, but
	 * collectRecipients and fillSendParameters read only the to, copy and blind copy views.
	 */
	protected CompoundLetterView copyBlindCopyView;

	private AttachmentsAdapter2 attachmentsAdapter;

	private TextView attachCountLabel;

	private TextView attachSizeLabel;

	private ViewGroup rootView;

	private RecyclerView attachmentsGallery;

	private boolean firstRun = true;

	/**
	 * The request id tells onActivityResult which recipient field receives the chosen contact.
	 */
	private void openAddressBook(int requestId)
	{
		final Intent intent = new Intent(getActivity(), AddressBookActivity.class);
		startActivityForResult(intent, requestId);
	}

	/**
	 * Request code 1 routes the picked contact to the To field; the next three listeners use 4 for
	 * copy, 8 for blind copy and 9 for the combined field.
	 */
	CompoundLetterView.OnAddressBookClickListener toPickListener = new CompoundLetterView.OnAddressBookClickListener()
	{
		@Override
		public void onAddressBookClick()
		{
			openAddressBook(1);
		}
	};

	CompoundLetterView.OnAddressBookClickListener copyPickListener = new CompoundLetterView.OnAddressBookClickListener()
	{
		@Override
		public void onAddressBookClick()
		{
			openAddressBook(4);
		}
	};

	CompoundLetterView.OnAddressBookClickListener blindCopyPickListener = new CompoundLetterView.OnAddressBookClickListener()
	{
		@Override
		public void onAddressBookClick()
		{
			openAddressBook(8);
		}
	};

	CompoundLetterView.OnAddressBookClickListener copyBlindPickListener = new CompoundLetterView.OnAddressBookClickListener()
	{
		@Override
		public void onAddressBookClick()
		{
			openAddressBook(9);
		}
	};

	/**
	 * Records the removed attachment in attachmentsEditor, which holds the list that is sent.
	 */
	AttachmentsAdapter2.AttachClickListener attachRemoveListener = new AttachmentsAdapter2.AttachClickListener()
	{
		@Override
		public void onRemoveClick(MailAttacheEntry attach)
		{
			attachmentsEditor.rememberRemovedAttachmentIndex(attach);
		}
	};

	/**
	 * Hides the gallery, its label and the divider when the editor has no attachments, and shows
	 * them otherwise.
	 */
	private void updateAttachmentsVisibility()
	{
		final boolean isAttachesEmpty = attachmentsEditor.getAttachments().size() == 0;
		attachmentsGallery.setVisibility(isAttachesEmpty ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.attachments_label).setVisibility(isAttachesEmpty ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.gray_line_divider3).setVisibility(isAttachesEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Takes the login from saved state if there is any, otherwise from the active profile, then
	 * starts the auth check and a contact sync and sets the open transition.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (MailApplication) getActivity().getApplicationContext();
		dataManager = app.getDataManager();
		// Preferring the saved login keeps an account chosen in the spinner across recreation
		// instead of falling back to the active profile.
		if (savedInstanceState != null) {
			setLogin(savedInstanceState.getString("current_login"));
		} else {
			MailboxProfile profile = dataManager.getMailboxContext().getProfile();
			setLogin(profile == null ? null : profile.getLogin());
		}
		setHasOptionsMenu(true);
		checkAuthAccess();
		syncContacts();
		getActivity().overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
	}

	/**
	 * Builds an Account from the profile login and requests a manual, expedited sync of the
	 * contacts authority; nothing is requested when there is no active profile.
	 */
	private void syncContacts()
	{
		final MailboxProfile profile = dataManager.getMailboxContext().getProfile();
		if (profile != null) {
			final Account account = new Account(profile.getLogin(), "com.my.mail");
			final Bundle bundle = new Bundle();
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			dataManager.requestSync(account, "com.android.contacts", bundle);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Accounts may have been added or removed while paused, so the title and spinner are
		// checked again.
		refreshAccountIfChanged();
	}

	/**
	 * The order matters: the root view must be inflated before the header and fields are looked
	 * up, setupAttachments must create the editor and adapter before restoreState may replace
	 * them, and the body gets the signature before any saved state is applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logOpenScreen();
		// Makes the window resize when the soft keyboard opens instead of panning over the fields.
		setAdjustResizeInputMode();
		rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
		setupHeader();
		refreshActionBar();

		toView = (CompoundLetterView) rootView.findViewById(R.id.to);
		toView.setOnAddressBookClickListener(toPickListener);
		toView.setOnFocusDownListener(focusDownListener);
		// One address-book adapter is shared by all four recipient fields.
		addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
		toView.setAdapter(addressAdapter);
		bindRecipientView(toView);

		copyView = (CompoundLetterView) rootView.findViewById(R.id.copy);
		copyView.setOnAddressBookClickListener(copyPickListener);
		copyView.setOnFocusDownListener(focusDownListener);
		copyView.setAdapter(addressAdapter);
		bindRecipientView(copyView);

		blindCopyView = (CompoundLetterView) rootView.findViewById(R.id.blind_copy);
		blindCopyView.setOnAddressBookClickListener(blindCopyPickListener);
		blindCopyView.setOnFocusDownListener(focusDownListener);
		blindCopyView.setAdapter(addressAdapter);
		bindRecipientView(blindCopyView);

		copyBlindCopyView = (CompoundLetterView) rootView.findViewById(R.id.copy_blind_copy);
		copyBlindCopyView.setOnAddressBookClickListener(copyBlindPickListener);
		copyBlindCopyView.setOnFocusDownListener(focusDownListener);
		copyBlindCopyView.setAdapter(addressAdapter);
		// Set inactive like the other fields, but it gets no CompoundFocusListener through
		// bindRecipientView.
		copyBlindCopyView.setActive(false);

		setupAttachments();

		subjectView = (EditText) rootView.findViewById(R.id.subject);
		// With several accounts the action bar shows the account spinner instead of a title, so
		// the subject is mirrored into the title only for a single account.
		if (!hasMultipleAccounts()) {
			TitleTextWatcher titleTextWatcher = new TitleTextWatcher();
			subjectView.addTextChangedListener(titleTextWatcher);
			subjectView.setOnFocusChangeListener(titleTextWatcher);
		}

		bodyView = (EditText) rootView.findViewById(R.id.mailbox_create_new_body);
		// Remembered so a later account switch can swap the signature at the end of the body.
		signature = getDefaultSignature();
		bodyView.setText(signature);

		if (rootView.findViewById(R.id.scrollview) != null) {
			rootView.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false lets the scroll view handle the touch as usual.
					return false;
				}
			});
		}

		rootView.findViewById(R.id.add_attach_btn).setOnClickListener(new AddAttachClickListener());

		// Runs last because it writes into the recipient views, header and attachment editor
		// created above.
		restoreState(savedInstanceState);

		return rootView;
	}

	/**
	 * Subclasses can override this to inflate another layout that has the same view ids.
	 */
	protected int getLayoutResId()
	{
		return R.layout.mailedit;
	}

	public void bindRecipientView(CompoundLetterView targetView)
	{
		targetView.setActive(false);
		targetView.setInputFocusListener(new CompoundFocusListener(targetView));
	}

	/**
	 * While the subject has focus the title shows the subject text; on losing focus the normal
	 * account title or spinner is rebuilt.
	 */
	private void updateTitleForFocus(boolean hasFocus)
	{
		if (hasFocus) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(subjectView.getText().toString());
		} else {
			setupActionBar();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.newmail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Home goes through handleBack, which either finishes or asks about saving a draft; the send
	 * item starts the send flow; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean isHandled = true;
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				handleBack();
				break;
			case R.id.toolbar_action_send:
				onSendClicked();
				break;
			default:
				isHandled = super.onOptionsItemSelected(menuItem);
				break;
		}
		return isHandled;
	}

	private void setupHeader()
	{
		final NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
		setupHeaderView(headerView);
	}

	/**
	 * Passes the header the ids of the four recipient views and the divider, then calls initViews;
	 * subclasses can override to change this.
	 */
	protected void setupHeaderView(NewMailHeaderView headerView)
	{
		headerView.setToViewId(R.id.to);
		headerView.setCopyViewId(R.id.copy);
		headerView.setBlindCopyViewId(R.id.blind_copy);
		headerView.setCopyBlindCopyViewId(R.id.copy_blind_copy);
		headerView.setDividerViewId(R.id.gray_line_divider_4);
		headerView.initViews();
	}

	/**
	 * Re-reads the active profile when no login is set or the account count differs from the
	 * spinner's entries, for example when a third account was added while the spinner lists two.
	 * login == null is tested first, so accountAdapter, which setupActionBar creates only when a
	 * login exists, is not read in that case.
	 */
	private void refreshAccountIfChanged()
	{
		String login = getLogin();
		if (login == null || dataManager.getAccounts().size() != accountAdapter.getCount()) {
			MailboxProfile activeProfile = dataManager.getMailboxContext().getProfile();
			String newLogin = activeProfile == null ? null : activeProfile.getLogin();
			setLogin(newLogin);
			refreshActionBar();
		}
	}

	protected void refreshActionBar()
	{
		setupActionBar();
	}

	/**
	 * If there are two or more accounts, shows the account list navigation
	 * with an AccountNavigationListener callback, else a static title.
	 */
	private void setupActionBar()
	{
		String curLogin = getLogin();
		if (curLogin != null) {
			ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			// A new adapter on every call, so its entries match the current account list.
			accountAdapter = new ru.pelraro.fragments.adapter.AccountsSpinnerAdapter(getActivity());

			if (hasMultipleAccounts()) {
				// The spinner opens on the entry for the current login.
				int fromItemPosition = accountAdapter.findPositionByLogin(curLogin);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setListNavigationCallbacks(accountAdapter, new AccountNavigationListener(curLogin));
				actionBar.setSelectedNavigationItem(fromItemPosition);
			} else {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setTitle(curLogin);
			}
		}
	}

	private boolean hasMultipleAccounts()
	{
		return dataManager.getAccounts().size() > 1;
	}

	/**
	 * The adapter starts empty and the editor's change listener is attached before any attachment
	 * can be added; the gallery scrolls horizontally.
	 */
	private void setupAttachments()
	{
		attachmentsGallery = (RecyclerView) rootView.findViewById(R.id.attachments_gallery);
		attachmentsEditor = new AttachmentsEditor();
		attachCountLabel = (TextView) rootView.findViewById(R.id.mailbox_attach_count_label);
		attachSizeLabel = (TextView) rootView.findViewById(R.id.mailbox_attach_size_label);
		attachmentsAdapter = new AttachmentsAdapter2(getActivity(), new ArrayList<MailAttacheEntry>(),
				attachRemoveListener);
		attachmentsEditor.setOnAttachChangedListener(attachChangedListener);
		updateAttachmentsVisibility();
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		attachmentsGallery.setItemAnimator(new AttachItemAnimator());
		attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));
		attachmentsGallery.setLayoutManager(layoutManager);
		attachmentsGallery.setAdapter(attachmentsAdapter);
	}

	/**
	 * With saved state, it restores the copy/blind-copy visibility, the four recipient lists, the
	 * photo path and the attachments; on a fresh start it only adds the own address, so that
	 * address is not added twice after recreation.
	 */
	private void restoreState(Bundle state)
	{
		if (state != null) {
			boolean ccBccVisible = state.getBoolean("cc_bcc_visible");
			final NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
			headerView.setCcBccVisible(ccBccVisible);

			restoreRecipients(state, "to", toView);
			restoreRecipients(state, "cc", copyView);
			restoreRecipients(state, "bcc", blindCopyView);
			restoreRecipients(state, "cc_bcc", copyBlindCopyView);
			restoreNewPhotoPath(state);
			restoreAttachments(state);
		} else {
			addSelfAddress();
		}
	}

	/**
	 * Each saved string comes from ContactItem.toString in toStringList and is parsed back with
	 * EmailAddressParser; a missing key adds nothing.
	 */
	private void restoreRecipients(Bundle state, String key, CompoundLetterView view)
	{
		List<String> recipients = state.getStringArrayList(key);
		if (recipients != null) {
			for (String recipient : recipients) {
				ContactItem[] contactItems = EmailAddressParser.parse(recipient);
				addRecipients(contactItems, view);
			}
		}
	}

	private void restoreNewPhotoPath(Bundle state)
	{
		newPhotoFilePath = state.getString("new_photo_file_path");
	}

	/**
	 * The new editor built from saved state has no listener yet, so it is attached again before
	 * the adapter and labels are refreshed; without a saved state the editor from setupAttachments
	 * stays.
	 */
	private void restoreAttachments(Bundle state)
	{
		AttachmentsEditor.State editorState = (AttachmentsEditor.State) state.getSerializable("attachments_editor_state");
		if (editorState != null) {
			attachmentsEditor = new AttachmentsEditor(editorState);
			attachmentsEditor.setOnAttachChangedListener(attachChangedListener);
			attachmentsAdapter.setAttachments(attachmentsEditor.getAddedAtachments());
			updateAttachmentInfo();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
	}

	/**
	 * Called after an account switch. Example: body "Hi\n\n--\nA", old signature "\n\n--\nA", new
	 * "\n\n--\nB" gives "Hi\n\n--\nB". If the user changed the end of the body, replaceSignature
	 * returns null and signature becomes null, so later switches leave the body alone.
	 */
	private void updateSignature()
	{
		if (signature != null) {
			String newSignature = getDefaultSignature();
			String updatedBody = replaceSignature(
					bodyView.getText().toString(), signature, newSignature);
			if (updatedBody == null) {
				signature = null;
			} else {
				signature = newSignature;
				bodyView.setText(updatedBody);
			}
		}
	}

	/**
	 * Subclasses can change how the signature is located; by default it must be the exact suffix
	 * of the body.
	 */
	protected String replaceSignature(String body, String oldSignature, String newSignature)
	{
		return replaceSuffix(body, oldSignature, newSignature);
	}

	/**
	 * Returns null if source does not end with oldSuffix.
	 */
	private static String replaceSuffix(String source, String oldSuffix,
			String newSuffix)
	{
		String result = null;
		// lastIndexOf finds the occurrence at the end even when the same text also appears
		// earlier. Example: source "Hi\n--\nA" (7 chars) and suffix "\n--\nA" (5 chars) are found
		// at 2, and 2 == 7 - 5, so the result is "Hi" plus the new suffix.
		int oldContentPos = source.lastIndexOf(oldSuffix);
		if (oldContentPos > -1) {
			if (oldContentPos == source.length() - oldSuffix.length()) {
				result = source.substring(0, oldContentPos) + newSuffix;
			}
		}
		return result;
	}

	/**
	 * Replaces oldFirstLine only where it starts a line and is followed by a space,
	 * a line break or the end of the text; returns null otherwise.
	 */
	protected static String replaceFirstLine(String source, String oldFirstLine,
			String newFirstLine)
	{
		// Only the first occurrence is checked. Example: source "Best\nText" and old "Best" are
		// found at 0, and the next character is '\n', so the result is the new line plus "\nText";
		// for source "Bestow" the next character is 'o', so the result is null.
		String result = null;
		int oldSignaturePos = source.indexOf(oldFirstLine);
		if (oldSignaturePos != -1) {
			boolean isStartsOnNewline = oldSignaturePos <= 0
					|| source.charAt(oldSignaturePos - 1) == '\n';
			// The end-of-text test comes first, so charAt is never called one past the last
			// character.
			boolean isEndOnNewline = (oldSignaturePos + oldFirstLine.length() - 1) == source
					.length() - 1
					|| source.charAt(oldSignaturePos + oldFirstLine.length()) == '\n'
					|| source.charAt(oldSignaturePos + oldFirstLine.length()) == ' ';
			if (isStartsOnNewline && isEndOnNewline) {
				// Pattern.quote makes the old line match literally even if it contains regex
				// characters.
				result = source.replaceFirst(Pattern.quote(oldFirstLine), newFirstLine);
			}
		}
		return result;
	}

	/**
	 * A null array adds nothing, and entries without an email are skipped; the email is trimmed,
	 * and the display name falls back to the trimmed email when the name is empty.
	 */
	protected void addRecipients(ContactItem[] contactItems, CompoundLetterView view)
	{
		if (contactItems != null) {
			for (ContactItem contactItem : contactItems) {
				if (contactItem.getEmail() != null) {
					RecipientItem account = new RecipientItem(
							contactItem.getEmail().trim(),
							TextUtils.isEmpty(contactItem.getName()) ? contactItem.getEmail().trim() : contactItem.getName());
					view.addItem(account);
				}
			}
		}
	}

	/**
	 * Adds the own login to the blind copy and combined fields only when the bcc-to-self setting
	 * is on and a profile exists.
	 */
	private void addSelfAddress()
	{
		MailboxProfile account = dataManager.getMailboxContext().getProfile();
		if (account != null) {
			if (BaseSettingsActivity.isBccToSelfEnabled(getActivity())) {
				blindCopyView.addItem(new RecipientItem(account.getLogin()));
				copyBlindCopyView.addItem(new RecipientItem(account.getLogin()));
			}
		}
	}

	/**
	 * Refreshes the count and size labels, the gallery contents and visibility, and turns both
	 * labels red when the size validator reports an error.
	 */
	protected void updateAttachmentInfo()
	{
		List<MailAttacheEntry> attaches = new ArrayList<MailAttacheEntry>(
				attachmentsEditor.getAttachments());
		attachCountLabel.setText(MailViewFragment.formatAttachCount(getActivity(), attaches));
		attachSizeLabel.setText(MailViewFragment.formatAttachSize(getActivity(), attaches));
		attachmentsAdapter.setAttachments(new ArrayList<MailAttacheEntry>(attachmentsEditor
				.getAttachments()));
		updateAttachmentsVisibility();
		boolean hasSizeError = getAttachmentSizeResult().isError();
		attachSizeLabel.setTextColor(hasSizeError ? Color.RED : getResources()
				.getColor(R.color.from_label));
		attachCountLabel.setTextColor(hasSizeError ? Color.RED : getResources()
				.getColor(R.color.from_label));
	}

	/**
	 * The message is formatted with 100, the limit checked in onSendClicked; the positive button
	 * runs the given listener and the negative button cancels the dialog.
	 */
	private AlertDialogBuilder createTooManyAttachmentsDialog(DialogInterface.OnClickListener listener)
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		builder.setTitle(R.string.error)
				.setMessage(getString(R.string.new_letter_too_many_attachments, 100))
				.setCancelable(true)
				.setPositiveButton(R.string.new_letter_send, listener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * Clearing the field afterwards keeps a dialog from being dismissed twice.
	 */
	private void dismissErrorDialog()
	{
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	/**
	 * Checks the editor's full size, which updateAttachmentInfo and both validator lists use.
	 */
	private UserDataValidator.Result getAttachmentSizeResult()
	{
		return new AttachmentsSizeValidator().validate(attachmentsEditor.getFullSize());
	}

	/**
	 * Every validator is evaluated, but firstError reports only the first failure, so this order
	 * decides which message is shown: connection, size, recipients, then address format.
	 */
	protected List<UserDataValidator.Result> getSendValidators()
	{
		final List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
		results.add(getInternetResult());
		results.add(getAttachmentSizeResult());
		results.add(getRecipientsResult());
		results.add(getEmailResult());
		return results;
	}

	/**
	 * There is no recipients check, so a draft can be saved without any recipient.
	 */
	protected List<UserDataValidator.Result> getSaveDraftValidators()
	{
		final List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
		results.add(getInternetResult());
		results.add(getEmailResult());
		results.add(getAttachmentSizeResult());
		return results;
	}

	protected UserDataValidator.Result getInternetResult()
	{
		return new InternetConnectionValidator(getActivity()).validate(null);
	}

	private UserDataValidator.Result getEmailResult()
	{
		return new EmailAddressesValidator().validate(collectRecipients());
	}

	/**
	 * Reads only the to, copy and blind copy fields, which are the fields sent in
	 * fillSendParameters.
	 */
	private MailRecipients collectRecipients()
	{
		final List<ContactItem> to = toView.getContacts();
		final List<ContactItem> cc = copyView.getContacts();
		final List<ContactItem> bcc = blindCopyView.getContacts();
		return new MailRecipients(to, cc, bcc);
	}

	protected UserDataValidator.Result getRecipientsResult()
	{
		return new RecipientsValidator().validate(collectRecipients());
	}

	protected void reportSend()
	{
		Flurry.editMessageSend();
	}

	/**
	 * On failure it shows the first error's message and closes any progress dialog that is still
	 * open.
	 */
	protected void sendIfValid()
	{
		final UserDataValidator.Result msgValid = firstError(getSendValidators());
		if (null == msgValid) {
			executeEvent(new SendMessageEvent(this));
		} else {
			Toast.makeText(getActivity(), msgValid.getErrorMessage(getActivity()),
					Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}
	}

	/**
	 * Returns null when every result passes.
	 */
	@Nullable
	private UserDataValidator.Result firstError(final List<UserDataValidator.Result> rs)
	{
		for (final UserDataValidator.Result r : rs) {
			if (r.isError()) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Called from SendMessageEvent.access after sending has started.
	 */
	void sendWithText(final CharSequence progressText, final Cancellable cancellable)
	{
		showProgressDialog(progressText.toString(), cancellable);
		reportSend();
	}

	private void saveDraftIfValid()
	{
		final UserDataValidator.Result msgValid = firstError(getSaveDraftValidators());
		if (null == msgValid) {
			executeEvent(new SaveDraftEvent(this));
		} else {
			Toast.makeText(getActivity(), msgValid.getErrorMessage(getActivity()),
					Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}
	}

	/**
	 * The body is sent as HTML built from the plain text, with the HTML flag set, and the
	 * addresses come from the three main fields.
	 */
	protected void fillSendParameters(SendMailParameters.Builder builder)
	{
		builder.setAttachments(attachmentsEditor)
				.setTo(toView.getAddresses())
				.setSubject(subjectView.getText().toString())
				.setBody(getHtmlBody())
				.setFrom(sender)
				.setCc(copyView.getAddresses())
				.setBcc(blindCopyView.getAddresses())
				.setHtml(true);

	}

	protected String getBodyText()
	{
		return bodyView.getText().toString();
	}

	/**
	 * Html.toHtml wraps the text in paragraph tags, and addDirAttribute then styles the first one.
	 */
	protected String getHtmlBody()
	{
		return addDirAttribute(Html.toHtml(new SpannableString(getBodyText())));
	}

	/**
	 * The reluctant "<p.*?>" stops at the first '>' and replaceFirst changes only the first
	 * paragraph tag. Example: "<p dir=\"ltr\">Hi</p>" in a left-to-right locale becomes "<p
	 * style='margin-top: 0px;' dir=\"ltr\">Hi</p>"; text without a <p> tag is returned unchanged.
	 */
	protected String addDirAttribute(final String html)
	{
		final boolean rtl = BidiFormatter.getInstance(getResources().getConfiguration().locale).isRtlContext();
		final String replacement = "<p style='margin-top: 0px;' dir=" + (rtl ? "\"rtl\"" : "\"ltr\"") + ">";
		return html.replaceFirst("<p.*?>", replacement);
	}

	/**
	 * Subclasses can supply another factory; the default one receives the progress detachable.
	 */
	protected SendMailParamsFactory createSendCommand(ProgressDetachable detachable)
	{
		return new DefaultSendMailParamsFactory<>(detachable, null);
	}

	String getLogin()
	{
		return login;
	}

	private void setLogin(String login)
	{
		this.login = login;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof BaseMailActivity) {
			this.accessor3 = ((BaseMailActivity) activity).getAccessor();
		} else {
			throw new IllegalArgumentException(activity + " must extends BaseMailActivity");
		}
	}

	private void checkAuthAccess()
	{
		executeEvent(new AuthCheckEvent(this));
	}

	/**
	 * Returns "no_ext" for files without an extension, so each attachment still adds an entry to
	 * the analytics list.
	 */
	private static String getExtension(final MailAttacheEntry mailAttacheEntry)
	{
		final String filename = mailAttacheEntry.getFullName();
		final String extension = FileTypeUtils.getFileExtension(filename);
		return TextUtils.isEmpty(extension) ? "no_ext" : extension;
	}

	private void setAdjustResizeInputMode()
	{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Request codes: 1, 4, 8 and 9 return a contact from the address book; 3 returns files from
	 * the file browser; 7 returns content from another app; 103 returns media; 117 is the
	 * save-draft question; 118 and 119 return the scaling choice for sending or saving; 11 adds
	 * the captured photo.
	 */
	@Override
	public void onActivityResult(int reqType, int resultCode, Intent intent)
	{
		if (reqType == 1 || reqType == 4 || reqType == 8 || reqType == 9) {
			if (resultCode == Activity.RESULT_OK) {
				final String contactEmail = intent.getStringExtra("contact_email");
				final String contactDisplayName = intent.getStringExtra("contact_display_name");
				// When the adapter is null, new adapters are set on the recipient fields before
				// the email is added.
				if (null == addressAdapter) {
					resetRecipientAdapters();
				}
				// A missing or empty email adds nothing; the display name falls back to the email.
				if (null != contactEmail && !TextUtils.isEmpty(contactEmail)) {
					// Adding the email to the adapter makes it available as a suggestion.
					addressAdapter.addEmail(contactEmail);
					final RecipientItem contactItem = new RecipientItem(
							contactEmail, TextUtils.isEmpty(contactDisplayName) ? contactEmail : contactDisplayName);
					if (reqType == 1) {
						toView.addItem(contactItem);
						toView.requestFocus();
					} else if (reqType == 4) {
						copyView.addItem(contactItem);
						copyView.requestFocus();
					} else if (reqType == 8) {
						blindCopyView.addItem(contactItem);
						blindCopyView.requestFocus();
					} else if (reqType == 9) {
						copyBlindCopyView.requestFocus();
						copyView.addItem(contactItem);
					}
				}
			}
		} else if (reqType == 3) {
			if (resultCode == Activity.RESULT_OK) {
				List<String> files = intent
						.getStringArrayListExtra("EXT_FILE_SET");
				final List<MailAttacheEntry> entries = AttachEntriesFactory
						.fromPaths(files);
				attachmentsEditor.rememberAddedAttachments(entries);
				scrollToLastAttachment();
			}
		} else if (reqType == 7) {
			if (resultCode == Activity.RESULT_OK) {
				addAttachmentsFromIntent(intent);
			}
		} else if (reqType == 103) {
			if (resultCode == Activity.RESULT_OK) {
				// The media browser returns a HashSet under the same key, so it goes through
				// fromFiles rather than fromPaths.
				HashSet files = (HashSet) intent.getSerializableExtra("EXT_FILE_SET");
				final List<MailAttacheEntry> entries = AttachEntriesFactory
						.fromFiles(files);
				attachmentsEditor.rememberAddedAttachments(entries);
				scrollToLastAttachment();
			}
		} else if (reqType == 117) {
			// "Yes" starts the draft path through confirmScaling; any other answer reports the
			// cancellation and closes the screen without saving.
			if (resultCode == Activity.RESULT_OK) {
				confirmScaling();
			} else {
				Flurry.editMessageCancel();
				getActivity().finish();
			}
		} else if (reqType == 118) {
			// A null intent stops the flow here, so nothing is sent; otherwise the chosen scaled
			// attachments replace the originals before validation.
			if (null != intent) {
				List<MailAttacheEntry> resizedAttachments = (List<MailAttacheEntry>) intent
						.getSerializableExtra("extra_scaled_attachments");
				attachmentsEditor.setScaledAttachments(resizedAttachments);
				sendIfValid();
			}
		} else if (reqType == 119) {
			if (null != intent) {
				List<MailAttacheEntry> resizedAttachments = (List<MailAttacheEntry>) intent
						.getSerializableExtra("extra_scaled_attachments");
				attachmentsEditor.setScaledAttachments(resizedAttachments);
				saveDraftIfValid();
			}

		} else if (resultCode == Activity.RESULT_OK
				&& reqType == 11) {
			addPhotoFromPath();
		}
	}

	/**
	 * The gallery scrolls only when it already had attachments before this addition; nothing
	 * happens when the intent yields no attachments.
	 */
	private void addAttachmentsFromIntent(Intent intent)
	{
		PathExtractor pathExtractor = PathExtractor.from(getActivity());
		ArrayList<MailAttacheEntry> attaches = pathExtractor.extract(intent)
				.getAttachments();
		if (attaches.size() > 0) {
			boolean isAttachesEmpty = !attachmentsEditor.hasAttaches();
			attachmentsEditor.rememberAddedAttachments(attaches);
			if (!isAttachesEmpty) {
				scrollToLastAttachment();
			}
		}
	}

	private void scrollToLastAttachment()
	{
		attachmentsGallery.scrollToPosition(attachmentsAdapter.getItemCount() - 1);
	}

	/**
	 * The new photo path is passed with the existing attachments so the factory can take them into
	 * account when building the new entry.
	 */
	private void addPhotoFromPath()
	{
		ArrayList<MailAttacheEntry> existItems = attachmentsEditor.getAddedAtachments();
		List<MailAttacheEntry> newItems = AttachEntriesFactory.fromPathsWithExisting(
				Arrays.asList(newPhotoFilePath), existItems);
		attachmentsEditor.rememberAddedAttachments(newItems);
		scrollToLastAttachment();
	}

	protected void logOpenScreen()
	{
		Flurry.editMessageView();
	}

	/**
	 * Finishes at once when nothing was entered; otherwise it asks whether to save a draft, and
	 * the answer comes back with request code 117.
	 */
	private void handleBack()
	{
		dismissAttachPopup();

		if (shouldNotAskSaveDraft()) {
			getActivity().finish();
		} else {
			showSaveDraftDialog();
		}
	}

	/**
	 * With more than 100 attachments, for example 101, a warning dialog appears whose positive
	 * button still continues to startCalcSizes(118); with 100 or fewer the size calculation starts
	 * at once.
	 */
	private void onSendClicked()
	{
		reportAttachments();
		if (attachmentsEditor.getAttachments().size() > 100) {
			dismissErrorDialog();
			errorDialog = createTooManyAttachmentsDialog(new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startCalcSizes(118);
				}
			});
			errorDialog.show();
			dismissProgressDialog();
		} else {
			startCalcSizes(118);
		}
	}

	private void dismissAttachPopup()
	{
		if (attachPopup != null) {
			attachPopup.dismiss();
		}
		attachPopup = null;
	}

	/**
	 * The overload that takes a gravity exists from API 19 on; older versions use it without the x
	 * offset.
	 */
	protected void showAttachPopup(final View v, final int x, final int y)
	{
		Flurry.editMessageAttach();
		attachPopup = createAttachPopup();
		if (Build.VERSION.SDK_INT >= 19) {
			attachPopup.showAsDropDown(v, x, y, Gravity.RIGHT);
		} else {
			attachPopup.showAsDropDown(v, 0, y);
		}
	}

	private ru.pelraro.fragments.view.ActionsPopupWindow createAttachPopup()
	{
		List<DialogAction> attachActions = getAttachActions();
		final AdapterView.OnItemClickListener itemClickListener = new AttachActionItemListener();
		return new ru.pelraro.fragments.view.ActionsPopupWindow<DialogAction>(getActivity(),
				attachActions, itemClickListener);
	}

	@Override
	public void onDestroyView()
	{
		dismissErrorDialog();
		super.onDestroyView();
	}

	/**
	 * The dialog's maximum is the total attachment size in bytes, matching the loaded byte counts
	 * later passed to setProgress; the tag "progress_dialog" is how getProgressDialog finds it,
	 * and commitAllowingStateLoss avoids an exception if state was already saved.
	 */
	@SuppressLint("NewApi")
	protected void showProgressDialog(String text, final Cancellable cancellable)
	{
		final SendProgressDialog sendProgressDialog = SendProgressDialog.newInstance(text,
				(int) getTotalAttachmentSize());
		sendProgressDialog.setCancellable(cancellable);
		sendProgressDialog.setTargetFragment(this, 100);
		getFragmentManager().beginTransaction()
				.add(sendProgressDialog, "progress_dialog")
				.commitAllowingStateLoss();
	}

	private void dismissProgressDialog()
	{
		final ProgressDialogFragment progressDlg = getProgressDialog();
		if (null != progressDlg && progressDlg.isDialogShowing()) {
			progressDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * Success needs an OK status and a command that was not cancelled; it shows the given text and
	 * closes the screen, and any other outcome goes to showSendError.
	 */
	private void onSendResult(final MailCommand command, int strToShow)
	{
		dismissProgressDialog();
		if (ServerCommandBase.statusOK(command.getResult()) && !command.isCancelled()) {
			Toast.makeText(getActivity(), strToShow, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			showSendError(command);
		}
	}

	/**
	 * An ErrorResult's data is shown as text in SendErrorDialog; any other failure gets a generic
	 * toast.
	 */
	private void showSendError(final MailCommand command)
	{
		if (command.getResult() instanceof CommandResult.ErrorResult) {
			final SendErrorDialog sendErrorDialog = SendErrorDialog
					.newInstance((String) ((CommandResult.ErrorResult) command.getResult()).getData());
			getFragmentManager().beginTransaction().add(sendErrorDialog, "SendErrorDialog")
					.commitAllowingStateLoss();
		} else {
			Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The popup's items are the SelectAttachActions from getAttachActions, so the cast holds for
	 * every item.
	 */
	private class AttachActionItemListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, int index, final long id)
		{
			dismissAttachPopup();
			final Object action = parent.getItemAtPosition(index);
			final SelectAttachActions selectedAction = (SelectAttachActions) action;
			onAttachActionSelected(selectedAction);
		}
	}

	private void onAttachActionSelected(final SelectAttachActions action)
	{
		switch (action)
		{
			case SELECT_FILE:
				openFileBrowser();
				break;
			case CREATE_PHOTO:
				openCamera();
				break;
			case SELECT_IMAGE:
				openMediaBrowser();
				break;
			case SELECT_FROM_OTHER_APP:
				openContentPicker();
				break;
		}
	}

	/**
	 * Files only, not folders; the paths come back with request code 3.
	 */
	private void openFileBrowser()
	{
		startActivityForResult(
				new Intent(getActivity(),
						MailFileBrowserActivity.class).putExtra(
						"extra_only_folder", false),
				3);
	}

	private void openCamera()
	{
		Flurry.attachCamera();
		// The fragment is both the caller and the PhotoCaptureListener that receives the photo
		// path.
		createPhotoCapture().takePhoto(this, this);
	}

	private GetPhotoFromCamera createPhotoCapture()
	{
		boolean hasFrontCamera = AccountAvatarAndNameFragment
				.hasFrontCamera(getActivity());
		return new GetPhotoFromCamera(hasFrontCamera);
	}

	private void openMediaBrowser()
	{
		Intent intent = new Intent(getActivity(), MediaBrowserActivity.class);
		startActivityForResult(intent, 103);
	}

	/**
	 * Any MIME type is accepted; the result comes back with request code 7.
	 */
	private void openContentPicker()
	{
		final Intent selectFrom = new Intent(Intent.ACTION_GET_CONTENT, null);
		selectFrom.setType("*/*");
		startActivityForResult(selectFrom, 7);
	}

	@Override
	public void onPhotoPathCreated(String filePath)
	{
		newPhotoFilePath = filePath;
	}

	@Override
	public void onPhotoError(String message)
	{
	}

	@Override
	public void onPhotoProgress(String message, long attachSize)
	{
	}

	/**
	 * Shows the loading label followed by the file name, trimmed to the message view's width, and
	 * sets the progress to the loaded bytes; nothing happens when the dialog is not showing.
	 */
	private void updateLoadingLabel(String message, long attachSize)
	{
		ProgressDialogFragment progressDialog = getProgressDialog();
		if (null != progressDialog && progressDialog.isDialogShowing()) {
			TextView text = progressDialog.getMessageView();
			progressDialog.setMessage(
					(CharSequence) (getString(R.string.laoding_attachments_label) + "\n" + TextUtils
							.ellipsize(message, text.getPaint(),
									text.getWidth(), TextUtils.TruncateAt.END)));
			progressDialog.setProgress((int) attachSize);
		}
	}

	private ProgressDialogFragment getProgressDialog()
	{
		return (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"progress_dialog");
	}

	/**
	 * Sums only the attachments added in this editor, giving the maximum that showProgressDialog
	 * uses.
	 */
	private long getTotalAttachmentSize()
	{
		long totalSize = 0;
		ArrayList<MailAttacheEntry> attachments = attachmentsEditor
				.getAddedAtachments();
		for (MailAttacheEntry mailAttacheEntry : attachments) {
			totalSize += mailAttacheEntry.getFileSizeInBytes();
		}
		return totalSize;
	}

	/**
	 * True only when attachments were not changed, all three main address fields are empty, the
	 * subject is empty and the body equals the default signature for the current login.
	 */
	public boolean shouldNotAskSaveDraft()
	{
		String body = bodyView.getText().toString();
		return !attachmentsEditor.isEdit()
				&& TextUtils.isEmpty(toView.getAddresses())
				&& TextUtils.isEmpty(copyView.getAddresses())
				&& TextUtils.isEmpty(blindCopyView.getAddresses())
				&& body.equals(getDefaultSignature())
				&& subjectView.getText().length() == 0;
	}

	protected String getDefaultSignature()
	{
		final String login = getLogin();
		return buildSignature(getActivity(), login);
	}

	/**
	 * Uses the account signature when a login is given, otherwise the common signature, and treats
	 * null as empty. A blank result gives "", and any other result gets a separator, for example
	 * "Regards" becomes "\n\n--\nRegards".
	 */
	public static String buildSignature(Context context, String login)
	{
		String sb = "";
		if (TextUtils.isEmpty(login)) {
			sb = BaseSettingsActivity.getCommonSignature(context) == null ? ""
					: BaseSettingsActivity.getCommonSignature(context);
		} else {
			sb = BaseSettingsActivity.getAccountSignature(context, login) == null
					? ""
					: BaseSettingsActivity.getAccountSignature(context, login);
		}
		if (TextUtils.isEmpty(sb.trim())) {
			sb = "";
		} else {
			sb = "\n\n--\n" + sb;
		}
		return sb;
	}

	/**
	 * Runs when the user agrees to save a draft; it reports the action and starts the size
	 * calculation with request code 119.
	 */
	public void confirmScaling()
	{
		Flurry.editMessageSaveInDrafts();
		startCalcSizes(119);
	}

	/**
	 * The target request code 117 routes the answer to onActivityResult.
	 */
	public void showSaveDraftDialog()
	{
		BaseConfirmDialog saveDrafDialog = BaseConfirmDialog.newInstance(R.string.mapp_save_draft_progress,
				R.string.mapp_save_draft,
				R.string.yes, R.string.no);
		saveDrafDialog.setTargetFragment(this, 117);
		getFragmentManager().beginTransaction().add(saveDrafDialog, "save_draft")
				.commitAllowingStateLoss();
	}

	protected void selectCurrentAccount()
	{
		int pos = accountAdapter.findPositionByLogin(getLogin());
		accountAdapter.setCheckedPosition(pos);
	}

	protected void clearAccountSelection()
	{
		// -1 leaves no entry checked.
		accountAdapter.setCheckedPosition(-1);
	}

	/**
	 * lastLogin keeps the previous selection so the own address in the blind copy and combined
	 * fields can be swapped. Example: switching from account a to account b replaces a with b in
	 * both fields, then sets the login and swaps the signature.
	 */
	class AccountNavigationListener implements ActionBar.OnNavigationListener
	{
		private String lastLogin;

		public AccountNavigationListener(String login)
		{
			lastLogin = login;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId)
		{
			final MailboxProfile profile = ((MailboxProfile) accountAdapter.getItem(itemPosition));
			final String newLogin = profile.getLogin();
			blindCopyView.replaceAddress(lastLogin, newLogin);
			copyBlindCopyView.replaceAddress(lastLogin, newLogin);
			lastLogin = newLogin;
			setLogin(newLogin);
			accountAdapter.setSelectedPosition(itemPosition);
			updateSignature();
			return true;
		}
	}

	/**
	 * These strings are parsed back by restoreRecipients, so the toString form must stay parsable
	 * by EmailAddressParser.
	 */
	private static ArrayList<String> toStringList(final List<ContactItem> list)
	{
		ArrayList<String> result = new ArrayList<String>();
		for (ContactItem contactItem : list) {
			result.add(contactItem.toString());
		}
		return result;
	}

	/**
	 * The keys here match those read in restoreState, restoreAttachments and onCreate; the popup
	 * is closed before the state is handed on.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		final NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
		boolean ccBccVisible = headerView.isCcBccVisible();
		outState.putBoolean("cc_bcc_visible", ccBccVisible);
		outState.putStringArrayList("to", toStringList(toView.getContacts()));
		outState.putStringArrayList("cc", toStringList(copyView.getContacts()));
		outState.putStringArrayList("bcc", toStringList(blindCopyView.getContacts()));
		outState.putStringArrayList("cc_bcc", toStringList(copyBlindCopyView.getContacts()));
		outState.putString("new_photo_file_path", newPhotoFilePath);
		outState.putSerializable("attachments_editor_state", attachmentsEditor.getState());
		outState.putString("current_login", getLogin());
		dismissAttachPopup();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only closes the popup; returning false lets the normal back handling continue.
	 */
	@Override
	public boolean handlesBackPress()
	{
		dismissAttachPopup();
		return false;
	}

	/**
	 * The callback is registered as a detachable so it reaches the current fragment even after
	 * recreation, and the request code 118 or 119 travels with it to decide between sending and
	 * saving a draft.
	 */
	private void startCalcSizes(final int buttonRequestCode)
	{
		final CalcSizesCallback onComplete = new CalcSizesCallback(
				this, buttonRequestCode);
		addDetachable(onComplete);
		showScaleProgress();
		AsyncCommandRunner.getInstance().execute(
				new CalcImageAttachSizes(getActivity(), dataManager.getMailboxContext(),
						attachmentsEditor.getAddedAtachments()),
				(AsyncCommandRunner.CommandCallback) onComplete);
	}

	/**
	 * Closes the scale progress. If some images can be resized, it shows the scale dialog with the
	 * same request code so the answer returns through onActivityResult; otherwise it sends or
	 * saves directly. Finally it unregisters itself.
	 */
	private static class CalcSizesCallback extends DetachableCompleteListener
	{
		private final int requestCode;

		public CalcSizesCallback(NewMailFragment mailFragment, int requestCode)
		{
			super(mailFragment);
			this.requestCode = requestCode;
		}

		@Override
		public void onComplete(final Fragment fragment, final MailCommand command)
		{
			onCalcResult((NewMailFragment) fragment, command);
		}

		public void onCalcResult(final NewMailFragment fragment, final MailCommand command)
		{
			((NewMailFragment) getFragment()).dismissScaleProgress();
			final CalcImageAttachSizes.AttachScalesData scalesData =
					(CalcImageAttachSizes.AttachScalesData) command.getResult();
			if (scalesData.hasResized()) {
				((NewMailFragment) getFragment()).showScaleDialog(scalesData, requestCode);
			} else {
				if (requestCode == 118) {
					((NewMailFragment) getFragment()).sendIfValid();
				} else if (requestCode == 119) {
					((NewMailFragment) getFragment()).saveDraftIfValid();
				}
			}
			((NewMailFragment) getFragment()).removeDetachable(this);
		}
	}

	private void showScaleProgress()
	{
		// The tag and target code 132 register it with the fragment manager; the reference is kept
		// for dismissScaleProgress.
		scaleProgressDialog = ScaleProgressDialog.newInstance(
				(String) getResources().getText(R.string.send_mail_scale_image_attachments_progress));
		scaleProgressDialog.setTargetFragment(this, 132);
		getFragmentManager().beginTransaction()
				.add(scaleProgressDialog, "scale_progress_dialog").commitAllowingStateLoss();
	}

	private void dismissScaleProgress()
	{
		if (scaleProgressDialog != null) {
			scaleProgressDialog.dismissAllowingStateLoss();
		}
	}

	private void showScaleDialog(final CalcImageAttachSizes.AttachScalesData result, int requestCode)
	{
		// The dialog targets this fragment with the caller's request code, so its answer arrives
		// as 118 or 119.
		final ActionsDialog dialog = ScaleAttachDialog.newInstance(
				R.string.scale_attach_dialog_title, result);
		dialog.setTargetFragment(this, requestCode);
		getFragmentManager().beginTransaction().add(dialog, "compress_dialog")
				.commitAllowingStateLoss();
	}

	/**
	 * Without a camera the order is image, other app, file; with a camera, taking a photo is
	 * inserted second.
	 */
	private List<DialogAction> getAttachActions()
	{
		final boolean isCameraAvailable = isCameraAvailable();
		final List<DialogAction> baseActions = new ArrayList<DialogAction>();
		baseActions.addAll(Arrays.asList(SelectAttachActions.SELECT_IMAGE,
				SelectAttachActions.SELECT_FROM_OTHER_APP, SelectAttachActions.SELECT_FILE));
		if (isCameraAvailable) {
			baseActions.add(1, SelectAttachActions.CREATE_PHOTO);
		}
		return baseActions;
	}

	private boolean isCameraAvailable()
	{
		return AccountAvatarAndNameFragment.hasCamera(getActivity())
				|| AccountAvatarAndNameFragment.hasFrontCamera(getActivity());
	}

	/**
	 * Each action carries a title, an analytics tag and an icon resource for the attach popup.
	 */
	public enum SelectAttachActions implements DialogAction
	{

		SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file,
				R.drawable.ic_add_attach_file),

		CREATE_PHOTO(R.string.take_photo,
				R.string.tag_take_photo, R.drawable.ic_add_attach_take_photo),

		SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video,
				R.drawable.ic_add_attach_picture),

		SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app,
				R.string.tag_attach_by_external_app, R.drawable.ic_add_attach_app);

		private final int titleRes;

		private final int tagRes;

		private final int iconRes;

		SelectAttachActions(int titleId, int tag, int iconRes)
		{
			this.titleRes = titleId;
			this.tagRes = tag;
			this.iconRes = iconRes;
		}

		@Override
		public String getTitle(Context context)
		{
			return context.getResources().getString(titleRes);
		}

		@Override
		public String getTag(Context context)
		{
			return context.getResources().getString(tagRes);
		}

		@Override
		public int getIconRes()
		{
			return iconRes;
		}
	}

	/**
	 * Builds a comma-terminated list of extensions from the initial and added attachments, for
	 * example "pdf,no_ext," for a PDF and a file without an extension; the reported count covers
	 * only the added attachments.
	 */
	private void reportAttachments()
	{
		if (attachmentsEditor != null && attachmentsEditor.hasAttaches()) {
			final StringBuilder extensions = new StringBuilder();
			for (final MailAttacheEntry entry : attachmentsEditor.getInitialAttachmentsSet()) {
				extensions.append(getExtension(entry)).append(",");
			}
			for (final MailAttacheEntry entry : attachmentsEditor.getAddedAtachments()) {
				extensions.append(getExtension(entry)).append(",");
			}
			Flurry.sendAttachments(attachmentsEditor.getAddedAtachments().size(),
					extensions.toString(), AttachStatistics.getContextInfo(getActivity().getApplicationContext()));
		}
	}

	private class AddAttachClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// The negative y offset moves the popup up by the button's height plus a margin, so it
			// opens over the button instead of below it.
			int xOff = getResources().getDimensionPixelSize(R.dimen.new_mail_fragment_horizontal_margin);
			int topOff = -(v.getHeight() + getResources().getDimensionPixelOffset(R.dimen.add_attach_dialog_anchor_offset));
			showAttachPopup(v, xOff, topOff);
		}
	}

	/**
	 * Forwards each AttachLoadingProgress.Status to the current target's updateLoadingLabel.
	 */
	@Log.LogConfig(logLevel = Log.Level.D, logTag = "ProgressHandler")
	public static class ProgressHandler extends ProgressDetachable
	{
		private static final transient Log LOG = Log.getLog(ProgressHandler.class);

		public ProgressHandler(final NewMailFragment target)
		{
			super(target);
		}

		@Override
		protected void handleProgress(final Object progress)
		{
			onProgressResult((AttachLoadingProgress.Status) progress);
		}

		protected void onProgressResult(final AttachLoadingProgress.Status progress)
		{
			((NewMailFragment) getProgressTarget()).updateLoadingLabel(progress.getFileName(),
					progress.getLoadedBytes());
		}
	}

	/**
	 * restoreAttachments attaches it again to the editor rebuilt from saved state.
	 */
	private final AttachmentsEditor.OnAttachChangedListener attachChangedListener = new AttachmentsEditor.OnAttachChangedListener()
	{
		@Override
		public void onChanged()
		{
			updateAttachmentInfo();
		}
	};

	/**
	 * Each existing field gets a new adapter, so addressAdapter ends up pointing to the last one
	 * created; any dropdowns for focused, non-empty fields are then shown again.
	 */
	private void resetRecipientAdapters()
	{
		if (toView != null) {
			addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
			toView.setAdapter(addressAdapter);
		}
		if (copyView != null) {
			addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
			copyView.setAdapter(addressAdapter);
		}
		if (blindCopyView != null) {
			addressAdapter = new AddressbookAutoCompleteAdapter(getActivity());
			blindCopyView.setAdapter(addressAdapter);
		}
		showRecipientDropdowns();
		if (firstRun) {
			firstRun = false;
		}
	}

	/**
	 * Returns when the fragment is detached, and opens a dropdown only for a focused field that
	 * already contains text.
	 */
	private void showRecipientDropdowns()
	{
		if (getActivity() == null || isDetached()) {
			return;
		}
		AutoCompleteTextView to = toView.getInputView();
		if (to.getText().toString().length() != 0 && to.isFocused()) {
			to.showDropDown();
		}

		AutoCompleteTextView cc = copyView.getInputView();
		if (cc.getText().toString().length() != 0 && cc.isFocused()) {
			cc.showDropDown();
		}

		AutoCompleteTextView bcc = blindCopyView.getInputView();
		if (bcc.getText().toString().length() != 0 && bcc.isFocused()) {
			bcc.showDropDown();
		}
	}

	/**
	 * While the subject has focus the title follows each edit; focus changes switch between the
	 * subject and the account title.
	 */
	private class TitleTextWatcher implements TextWatcher, View.OnFocusChangeListener
	{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (subjectView.hasFocus()) {
				final ActionBarActivity activity = (ActionBarActivity) getActivity();
				final ActionBar actionBar = activity.getSupportActionBar();
				actionBar.setTitle(s.toString());
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			updateTitleForFocus(hasFocus);
		}
	}
}
