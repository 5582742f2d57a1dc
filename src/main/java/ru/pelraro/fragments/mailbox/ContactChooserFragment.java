/*
 * Lets the user pick contacts from a list and hands the selection to a share command built by a
 * subclass. onCreateView inflates the layout, sets up the toolbar and list, shows a loading dialog
 * and starts loader 0, whose result fills the adapter and dismisses that dialog. Adapter change
 * notifications reach the data set observer, which updates the send button, the empty view and the
 * options menu. Pressing send validates the selection, then runs a ShareAccessEvent: its access
 * step shows a cancelable sending dialog, and its completion either finishes the activity on
 * success or shows an error toast.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.ShareContactsAdapter;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.AppProgressDialog;

public abstract class ContactChooserFragment extends AbstractAccessFragment implements LoaderManager.LoaderCallbacks<List<Contact>> {
	private ShareContactsAdapter adapter;
	protected CommonDataManager dataManager;
	private Button sendButton;
	private View emptyView;
	private AppProgressDialog sendingDialog;
	private ListView listView;
	private AppProgressDialog loadingDialog;

	@Override
	public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
		onContactsLoaded(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The cast requires the application object to be a MailApplication; the manager is stored
		// here, before onCreateView runs.
		dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);
		sendButton = (Button) root.findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSelection();
			}
		});
		emptyView = root.findViewById(R.id.empty_view);
		setupToolbar(root);
		setupList(root);
		// The dialog is shown before the loader starts, so the dismiss in onContactsLoaded has a
		// dialog to close.
		showLoadingDialog();
		// This abstract class does not implement onCreateLoader, so each subclass must create the
		// loader for id 0.
		getLoaderManager().initLoader(0, null, this);
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Closes the sending dialog when the fragment leaves its activity, so it does not outlive
		// the activity it was created with.
		dismissSendingDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and select-all is passed to the adapter; any other item falls
		// back to the superclass, whose answer is returned.
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;

			case R.id.toolbar_action_select_all:
				adapter.toggleSelectAll();
                break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setupToolbar(View root) {
		Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		// The title comes from an intent extra, or a default string when that extra is absent.
		toolbar.setTitle(getTitleText());
		((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
		((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
	}

	private void setupList(View root) {
		adapter = new ShareContactsAdapter(getActivity());
		listView = (ListView) root.findViewById(R.id.contacts_list);
		View header = createHeaderView();
		// The header is added before setAdapter and is not selectable; it shifts every list
		// position by one, which the click listener undoes.
		listView.addHeaderView(header, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Every later change to the send button, empty view and list visibility happens in this
		// observer.
		adapter.registerDataSetObserver(dataSetObserver);
	}

	private View createHeaderView() {
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.reg_share_chooser_header, null);
		TextView label = (TextView) header.findViewById(R.id.chooser_label);
		label.setText(getHeaderLabel());
		return header;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the list has a header view, so adapter positions are shifted by one
			int p = position - 1;
			// Tapping the first contact gives position 1, so p is 0, the adapter's first contact.
			Contact contact = adapter.getContact(p);
			contact.setSelected(!contact.isSelected());
			// Notifying makes both the row and the data set observer reflect the new selected
			// flag.
			adapter.notifyDataSetChanged();
		}
	};

	private String getTitleText() {
		// The extra's key is itself a string resource.
		String titleText = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
		return titleText == null ? getString(R.string.reg_share_title) : titleText;
	}

	protected Bundle getIntentExtras() {
		return getActivity().getIntent().getExtras();
	}

	/**
	 * Called from ShareAccessEvent.access with the selected contacts; the result is passed to the
	 * data manager's shareApp.
	 */
	protected abstract MailCommand createShareCommand(List<Contact> contacts);

	protected void submitSelection() {
		// validateSelection returns true when the selection is invalid, so the event runs only on
		// false; the event gets the list from a second getSelectedContacts call.
		if (!validateSelection(adapter.getSelectedContacts())) {
			executeEvent(new ShareAccessEvent(this, adapter.getSelectedContacts()));
		}
	}

	private void onShareRequested(MailCommand command) {
		showSendingDialog(command);
	}

	/**
	 * Static nested event that reaches the fragment only through getFragment.
	 */
	private static class ShareAccessEvent extends FragmentAccessEvent {

		private final List<Contact> contacts;

		protected ShareAccessEvent(ContactChooserFragment fragment, List<Contact> contacts) {
			super(fragment);
			this.contacts = contacts;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			ContactChooserFragment fragment = (ContactChooserFragment) getFragment();
			// The data manager receives the subclass's command and this event as its callback; the
			// command it returns goes to the sending dialog so a cancel can stop it.
			MailCommand command = getDataManager().shareApp(accessCallBackHolder, fragment.createShareCommand(contacts), this);
			((ContactChooserFragment)getFragment()).onShareRequested(command);

		}

		@Override
		public void onComplete(Fragment fragment, MailCommand command) {
			// Completion is routed to handleShareResult on the fragment.
			onShareCompleted((ContactChooserFragment) fragment, command);
		}

		public void onShareCompleted(ContactChooserFragment fragment, MailCommand command) {
			((ContactChooserFragment) getFragment()).handleShareResult(command);
		}
	}

	/**
	 * Shows an error toast and returns true if the selection is empty or too large.
	 */
	private boolean validateSelection(List<Contact> selectedContacts) {
		// With 0 selected the empty toast shows, with 101 the limit toast shows; 1 to 100 pass and
		// return false.
		boolean validationResult = false;
		if (selectedContacts.size() == 0) {
			Toast.makeText(getActivity(), R.string.reg_share_chooser_empty_error, Toast.LENGTH_SHORT).show();
			validationResult = true;
		} else if (selectedContacts.size() > 100) {
			Toast.makeText(getActivity(), R.string.reg_share_chooser_exceed_error, Toast.LENGTH_SHORT).show();
			validationResult = true;
		}
		return validationResult;
	}

	public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> newContacts) {
		// Closes the loading dialog, then replaces the adapter's contents with the loaded list.
		dismissLoadingDialog();
		adapter.setContacts(newContacts);
	}

	@Override
	public void onLoaderReset(Loader<List<Contact>> cursorLoader) {
		// Clearing drops references to the loader's data once the loader is reset.
		adapter.clear();
	}

	/**
	 * Subclasses supply the query parts and the cursor parsing; the last list is kept in contacts
	 * so a restart can deliver it without querying again.
	 */
	protected abstract static class ContactsLoader extends AsyncTaskLoader<List<Contact>> {

		private final Context context;
		private List<Contact> contacts = null;

		public ContactsLoader(Context context) {
			super(context);
			this.context = context;
		}

		protected abstract Uri getContentUri();

		protected abstract String[] getProjection();

		protected abstract String getSelection();

		protected abstract String getSortOrder();

		protected abstract Collection<Contact> parseCursor(Cursor cursor);

		public List<Contact> loadContacts() {

			final Uri contentUri = getContentUri();
			final String[] projection = getProjection();
			final String selection = getSelection();
			final String sortOrder = getSortOrder();

			// Selection arguments are null, so getSelection must return a complete clause.
			final Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, null, sortOrder);
			// A new list is made even when the query returns no cursor, so the result is empty
			// rather than null.
			contacts = new ArrayList<Contact>();
			if (cursor != null) {
				try {
					contacts.addAll(parseCursor(cursor));
				} finally {
					// The cursor is closed in finally, even when parseCursor throws.
					cursor.close();
				}
			}
			return contacts;
		}

		@Override
		public List<Contact> loadInBackground() {
			return loadContacts();
		}

		/**
		 * Caches the list and delivers it only while started; releaseContacts is an empty hook
		 * here, so its calls do nothing unless a subclass overrides it.
		 */
		public void deliverContacts(List<Contact> contacts) {
			if (isReset()) {
				if (contacts != null) {
					releaseContacts(contacts);
				}
			}
			this.contacts = contacts;
			if (isStarted()) {
				super.deliverResult(contacts);
			}
			if (contacts != null) {
				releaseContacts(contacts);
			}
		}

		@Override
		public void deliverResult(List<Contact> data) {
			deliverContacts(data);
		}

		@Override
		protected void onStartLoading() {
			// A cached list is delivered at once; without one, forceLoad runs loadInBackground and
			// so queries again.
			if (contacts != null) {
				deliverContacts(contacts);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Stopping cancels any load in progress.
			cancelLoad();
		}

		@Override
		public void onCanceled(List<Contact> data) {
			deliverCanceled(data);
		}

		public void deliverCanceled(List<Contact> data) {
			super.onCanceled(data);
			releaseContacts(data);
		}

		@Override
		protected void onReset() {
			// Reset stops loading and drops the cache, so the next start runs the query again.
			super.onReset();
			onStopLoading();
			if (contacts != null) {
				releaseContacts(contacts);
				contacts = null;
			}
		}

		protected void releaseContacts(List<Contact> contacts) {

		}
	}

	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// With 3 selected the template gets "3"; with none it gets an empty string and the
			// button is disabled.
			String count = adapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(adapter.getSelectedContacts().size());
			sendButton.setText(getString(R.string.reg_share_send_btn_template, count));
			sendButton.setEnabled(!adapter.getSelectedContacts().isEmpty());
			// An empty adapter hides the button and list and shows the empty view; otherwise the
			// reverse.
			sendButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			listView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			// Invalidating makes onPrepareOptionsMenu check again whether select-all should be
			// visible.
			getActivity().invalidateOptionsMenu();
		}
	};

	private void handleShareResult(MailCommand command) {
		dismissSendingDialog();
		// On a failed status the activity stays open with a subclass-supplied error message; on
		// success it closes.
		if (!ServerCommandBase.statusOK(command.getResult())) {
			Toast.makeText(getActivity(), getSendErrorMessage(), Toast.LENGTH_LONG).show();
		} else {
			getActivity().finish();
		}
	}

	protected abstract String getHeaderLabel();

	/**
	 * Целевой тип сообщений
	 */
	protected String getMessageType() {
		// Read from the "msg_type" intent extra; null when the extra is absent.
		return getActivity().getIntent().getStringExtra("msg_type");
	}

	protected abstract int getSendErrorMessage();

	protected MailboxContext getMailboxContext() {
		return dataManager.getMailboxContext();
	}

	private void showSendingDialog(final MailCommand command) {
		// The dialog is created once and reused; a call while it is already showing returns early,
		// leaving the cancel listener bound to the earlier command.
		if(sendingDialog != null) {
			if(sendingDialog.isShowing()) {
				return;
			}
		} else {
			sendingDialog = new AppProgressDialog(getActivity());
			sendingDialog.setMessage(getString(R.string.sending));
			// Touches outside the dialog do not cancel it.
			sendingDialog.setCanceledOnTouchOutside(false);
		}
		// Set on every show, as the dialog is reused, so a cancel stops the current command.
		sendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				command.cancel();
			}
		});
		sendingDialog.show();
	}

	private void dismissSendingDialog() {
		if(sendingDialog != null && sendingDialog.isShowing()) {
			sendingDialog.dismiss();
		}
	}

	private void showLoadingDialog() {
		// A new dialog is made on each call.
		loadingDialog = new AppProgressDialog(getActivity());
		loadingDialog.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
		loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reg_shar_chooser, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Select-all is hidden while the adapter is empty.
		menu.findItem(R.id.toolbar_action_select_all).setVisible(adapter.getCount() != 0);
	}
}
