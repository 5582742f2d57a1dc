/*
 * Binds a list of mail messages to RecyclerView rows and tracks which messages are checked. The
 * row layout is one of four, picked from the avatar and snippet settings. The adapter rebuilds it
 * when either setting changes, and every row uses the same binder at any one time. Checked state
 * lives in a serializable StateList keyed by message id, with a running count. Every selection
 * change reports the old and new counts to the ChangeNotifier. Row clicks, long clicks and
 * checkbox taps all route back into the same selection methods. Quick actions for a row are built
 * from the message's flag, read and folder state through the MailboxHandler.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.fragments.mailbox.MailboxHandler;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.fragments.view.MailItemTextView;
import ru.pelraro.fragments.view.quickactions.QuickAction;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

/**
 * The adapter's selection logic relies on viewTypeBinder being set in registerAdapterDataObserver.
 * It also needs mailboxHandler to be set before any quick action is built.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter extends QuickActionAdapter {
	private static final Log LOG = Log.getLog(BaseMailMessagesAdapter.class);

	/**
	 * Fills a holder's views from a MailMessage for one layout. Subclasses add their extra views
	 * in initViews and bindMessage, and declare their view type, layout and holder class.
	 */
	abstract class ViewHolderBinder<T extends MailItemViewHolder> {
		void initViews(T holder, View convertView) {
			holder.folderView = (TextView) convertView.findViewById(R.id.folder);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			holder.senderView = (MailItemTextView) convertView.findViewById(R.id.sender);
			holder.subjectView = (MailItemTextView) convertView.findViewById(R.id.subject);
			holder.importantIcon = (ImageView) convertView.findViewById(R.id.important);
			holder.flagIcon = (ImageView) convertView.findViewById(R.id.flag);
			holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach);
			holder.unreadIcon = (ImageView) convertView.findViewById(R.id.unread);
			holder.forwardIcon = (ImageView) convertView.findViewById(R.id.forward);
			holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply);
			holder.checkbox = (Checkable) convertView.findViewById(R.id.checkbox);
			// checkbox and checkboxContainer look up the same view id. In avatar layouts that view
			// is also the avatar image.
			holder.checkboxContainer = convertView.findViewById(R.id.checkbox);
			// Long clicks are wired to the holder's longClickListener and plain clicks to its
			// clickListener; both end in the adapter's selection handling.
			holder.v.setOnLongClickListener(holder);
			holder.v.setOnClickListener(holder);
		}

		abstract int getViewType();

		abstract int getLayoutRes();

		abstract T createHolder(ViewGroup parent);

		/**
		 * The order of steps matters: bindCommon sets the row's selected state from the checked
		 * set first, and bindSelected later may force it on for the highlighted message. bindFlag
		 * records messageId, which bindListener needs to find the message on click.
		 */
		void bindMessage(View convertView, T holder, MailMessage message, int position) {
			// The position is stored on the root view so itemClickHandler can call
			// notifyItemChanged for this row from a checkbox tap.
			convertView.setTag(R.id.mail_list, position);
			bindSender(holder, message);
			holder.dateView.setText(message.getFormattedStr(context));
			bindCommon(convertView, holder, message, position);
			bindSubject(holder, message);
			bindSelected(holder, message);
			setVisible(holder.attachIcon, message.hasAttaches());
			setVisible(holder.forwardIcon, message.isForwarded());
			setVisible(holder.replyIcon, message.isReplied());
			bindFlag(holder, message);
			bindPriority(holder, message);
			bindUnreadState(holder, message);
			bindExtra(holder, message);
		}

		private void bindSender(MailItemViewHolder holder, MailMessage message) {
			holder.senderView.setHorizontallyScrolling(true);
			// For messages in folders 500000 and 500001 the row shows the recipients instead of
			// the sender.
			if (message.getFolder() == 500000L || message.getFolder() == 500001L) {
				holder.senderView.setText(message.getToConcise(context));
			} else {
				holder.senderView.setText(message.getFromConcise(context));
			}
		}

		void bindUnreadState(MailItemViewHolder holder, MailMessage message) {
			holder.subjectView.setUnread(message.isNew());
			holder.senderView.setUnread(message.isNew());
			holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
		}

		void bindFlag(MailItemViewHolder holder, MailMessage message) {
			// Example: a holder last bound to message "a" (not flagged) is rebound to "a", now
			// flagged, so it animates. The same holder rebound to message "b" gets no animation,
			// because recycling to a new message is not a change.
			boolean notifyAboutChanges = isFlagChanged(message, holder);
			setVisibleAnimated(holder.flagIcon, message.isFlagged(), notifyAboutChanges);
			// Remembers what was drawn so the next bind can tell a real flag toggle from a
			// recycled row.
			holder.flagged = message.isFlagged();
			holder.messageId = message.getId();
		}

		void setVisible(View view, boolean isVisible) {
			view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		/**
		 * The animation is set before the visibility change so the change plays it; passing null
		 * clears an animation left over from an earlier bind.
		 */
		void setVisibleAnimated(View view, boolean isVisible, boolean animate) {
			animateVisibility(view, isVisible, animate);
			view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		private void animateVisibility(View view, boolean isVisible, boolean animate) {
			Animation anim = createSlideAnimation(view, isVisible);
			view.setAnimation(animate ? anim : null);
		}

		/**
		 * holder.messageId is null on first bind, so the id comparison fails and nothing animates.
		 */
		private boolean isFlagChanged(MailMessage message, MailItemViewHolder holder) {
			return message.getId().equals(holder.messageId) && (message.isFlagged() ^ holder.flagged);
		}

		private Animation createSlideAnimation(View view, boolean isVisible) {
			Context context = view.getContext();
			Animation visible = AnimationUtils.loadAnimation(context, R.anim.vertical_slide_in_anim);
			Animation gone = AnimationUtils.loadAnimation(context, R.anim.vertical_slide_out_anim);
			return isVisible ? visible : gone;
		}

		void bindPriority(MailItemViewHolder holder, MailMessage message) {
			boolean isIconVisible = message.getPriority().isIconVisible();
			setVisible(holder.importantIcon, isIconVisible);
			if (isIconVisible) {
				holder.importantIcon.setImageResource(message.getPriority().getIconImageResId());
			}
		}

		/**
		 * Highlights selectedMessageId only while nothing is checked, so a highlighted row and
		 * checked rows never show at the same time.
		 */
		private void bindSelected(final T holder, final MailMessage message) {
			if (message.getId().equals(selectedMessageId) && getSelectedCount() == 0) {
				holder.v.setSelected(true);
			}
		}

		void bindCommon(View convertView, final T holder, final MailMessage message, int position) {
			boolean selectOnly = holder.pendingSelection;
			/** В режиме выделения всех писем отмечаем письма, которых ещё нет в списке выделения*/
			if (isSelectionMode() && isMissingSelection(message.getId())) {
				// Select-all mode also checks messages that arrived after it began. A message that
				// was unchecked by hand still has an entry with selected false, so it is not
				// re-checked here.
				int oldCount = selection.selectedCount;
				setMessageSelected(message, true, false);
				changeNotifier.onSelectionCountChanged(oldCount, selection.selectedCount);
				// A message checked automatically is bound without the selectOnly effect.
				selectOnly = false;
			}
			// The message tag and the root-view tag are what itemClickHandler reads back when the
			// checkbox is tapped.
			holder.checkboxContainer.setTag(message);
			holder.checkboxContainer.setOnClickListener(itemClickHandler);
			holder.checkboxContainer.setTag(R.id.mail_list, convertView);
			AuthUtils.setTouchPadding(holder.checkboxContainer, context.getResources().getDimensionPixelSize(R.dimen
					.avatar_click_extention));
			// selectOnly is true when the previous click or long click marked this holder as
			// pending; avatar binders pass it on to the checkable image.
			bindCheckbox(convertView, holder, message, selectOnly);
			// The pending flag applies to one bind only, so it is cleared here.
			holder.pendingSelection = false;
			holder.v.setSelected(selection.isSelected(message.getId()));
		}

		/**
		 * The default version ignores selectOnly and just mirrors the checked state.
		 */
		void bindCheckbox(View convertView, T holder, MailMessage message, boolean selectOnly) {
			holder.checkbox.setChecked(selection.isSelected(message.getId()));
		}

		void bindSubject(MailItemViewHolder holder, MailMessage message) {
			holder.subjectView.setHorizontallyScrolling(true);
			if (TextUtils.isEmpty(message.getSubject())) {
				holder.subjectView.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
			} else {
				String subject = message.getSubject();
				holder.subjectView.setText(subject);
			}
		}

		void bindExtra(T holder, MailMessage message) {
		}
	}

	/**
	 * Plain layout, view type 0: no avatar and no snippet.
	 */
	class DefaultBinder extends ViewHolderBinder<MailItemViewHolder> {
		@Override
		int getViewType() {
			return 0;
		}

		@Override
		int getLayoutRes() {
			return R.layout.mail_list_item;
		}

		@Override
		MailItemViewHolder createHolder(ViewGroup parent) {
			return new MailItemViewHolder(parent, bindListener, recycleListener);
		}
	}

	/**
	 * The listener is held in a field so the reference stays alive as long as the adapter. A
	 * change to either key recreates the binder and rebinds all rows, so rows are recreated with
	 * the new view type.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new
			SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
				viewTypeBinder = createBinder();
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Holds the views of one row plus the id, flag state and position from its last bind. Its
	 * click callbacks are the adapter's bindListener (click) and recycleListener (long click).
	 */
	public static class MailItemViewHolder extends QuickActionViewHolder implements View.OnClickListener, View
			.OnLongClickListener, AdapterItem {
		TextView folderView;
		TextView dateView;
		MailItemTextView senderView;
		MailItemTextView subjectView;
		ImageView importantIcon;
		ImageView flagIcon;
		ImageView attachIcon;
		ImageView forwardIcon;
		ImageView replyIcon;
		ImageView unreadIcon;
		Checkable checkbox;
		View checkboxContainer;
		String displayText;

		final Callback<MailItemViewHolder> clickListener;
		final Callback<MailItemViewHolder> longClickListener;
		/**
		 * Set in bindFlag; bindListener uses it to check that the message is still in the list.
		 */
		String messageId;
		boolean flagged;
		private int position;
		/**
		 * Set by the click callbacks and read once by the next bindCommon.
		 */
		boolean pendingSelection;

		MailItemViewHolder(ViewGroup parent, Callback<MailItemViewHolder> clickListener, Callback<MailItemViewHolder>
				longClickListener) {
			super(parent);
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}

		@Override
		public String toString() {
			return displayText;
		}

		@Override
		public void onClick(View v) {
			clickListener.invoke(this);
		}

		@Override
		public boolean onLongClick(View v) {
			longClickListener.invoke(this);
			// Returning true consumes the long click, so no plain click follows it.
			return true;
		}

		public String getMessageId() {
			return messageId;
		}

		public int getItemPosition() {
			return position;
		}

		/**
		 * getItemPosition returns whatever was last passed here, and the click callbacks use it to
		 * index the message list.
		 */
		@Override
		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * View type 1: avatar layout without a snippet.
	 */
	class AvatarItemBinder extends AvatarBinder<AvatarViewHolder> {

		@Override
		AvatarViewHolder createHolder(ViewGroup parent) {
			return newHolder(parent);
		}

		AvatarViewHolder newHolder(ViewGroup parent) {
			return new AvatarViewHolder(parent, bindListener, recycleListener);
		}

		@Override
		int getViewType() {
			return 1;
		}

		@Override
		int getLayoutRes() {
			return R.layout.mail_list_item_avatars;
		}
	}

	public static class AvatarViewHolder extends MailItemViewHolder {
		ImageView avatarView;

		AvatarViewHolder(ViewGroup parent, Callback<MailItemViewHolder> clickListener, Callback<MailItemViewHolder>
				longClickListener) {
			super(parent, clickListener, longClickListener);
		}
	}

	/**
	 * Adds an avatar to the base binding. avatarView is the same view as checkboxContainer, a
	 * CheckedRoundedImageView that shows the avatar and the checked state together.
	 */
	abstract class AvatarBinder<T extends AvatarViewHolder> extends ViewHolderBinder<T> {
		@Override
		void initViews(T holder, View convertView) {
			super.initViews(holder, convertView);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.checkbox);
		}

		@Override
		void bindMessage(View convertView, T holder, MailMessage message, int position) {
			super.bindMessage(convertView, holder, message, position);
			// A message with more than one address gets the conversation drawable instead of a
			// loaded avatar.
			if (message.getEmails().size() > 1) {
				holder.avatarView.setImageResource(R.drawable.avatar_conversation);
			} else {
				loadAvatar(holder, message);
			}
		}

		/**
		 * Asks the application's image loader for the sender's avatar at avatarSize pixels,
		 * passing email, name and avatar URL.
		 */
		void loadAvatar(AvatarViewHolder holder, MailMessage message) {
			((MailApplication) context.getApplicationContext()).getImageLoader().requestAvatar(holder.avatarView,
					message.getEmail(), message.getName(), avatarSize, context, message.getAvatarUrl(context, avatarSize));
		}

		@Override
		void bindUnreadState(MailItemViewHolder holder, MailMessage message) {
			super.bindUnreadState(holder, message);
			holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
		}

		/**
		 * Passes selectOnly to the checkable image so a pending click can change how the check is
		 * shown.
		 */
		@Override
		void bindCheckbox(View convertView, T holder, MailMessage message, boolean selectOnly) {
			((CheckedRoundedImageView) holder.checkboxContainer).setChecked(selection.isSelected(message.getId()),
					selectOnly);
		}
	}

	/**
	 * View type 2: snippet line without an avatar.
	 */
	class SnippetBinder extends ViewHolderBinder<SnippetViewHolder> {
		@Override
		int getViewType() {
			return 2;
		}

		@Override
		int getLayoutRes() {
			return R.layout.mail_list_item_snippets;
		}

		@Override
		void initViews(SnippetViewHolder holder, View convertView) {
			super.initViews(holder, convertView);
			holder.snippetView = (TextView) convertView.findViewById(R.id.snippet);
		}

		@Override
		void bindMessage(View convertView, SnippetViewHolder holder, MailMessage message, int position) {
			super.bindMessage(convertView, holder, message, position);
			holder.snippetView.setText(message.getSnippet());
		}

		@Override
		SnippetViewHolder createHolder(ViewGroup parent) {
			return newHolder(parent);
		}

		SnippetViewHolder newHolder(ViewGroup parent) {
			return new SnippetViewHolder(parent, bindListener, recycleListener);
		}
	}

	public static class SnippetViewHolder extends MailItemViewHolder {
		TextView snippetView;

		SnippetViewHolder(ViewGroup parent, Callback<MailItemViewHolder> clickListener, Callback<MailItemViewHolder>
				longClickListener) {
			super(parent, clickListener, longClickListener);
		}
	}

	/**
	 * View type 3: both avatar and snippet, which is the two setting bits combined.
	 */
	class SnippetAvatarBinder extends AvatarBinder<SnippetAvatarViewHolder> {
		@Override
		int getViewType() {
			return 3;
		}

		@Override
		int getLayoutRes() {
			return R.layout.mail_list_item_snippets_avatars;
		}

		@Override
		void initViews(SnippetAvatarViewHolder holder, View convertView) {
			super.initViews(holder, convertView);
			holder.snippetView = (TextView) convertView.findViewById(R.id.snippet);
		}

		@Override
		void bindMessage(View convertView, SnippetAvatarViewHolder holder, MailMessage message, int position) {
			super.bindMessage(convertView, holder, message, position);
			holder.snippetView.setText(message.getSnippet());
		}

		@Override
		SnippetAvatarViewHolder createHolder(ViewGroup parent) {
			return newHolder(parent);
		}

		SnippetAvatarViewHolder newHolder(ViewGroup parent) {
			return new SnippetAvatarViewHolder(parent, bindListener, recycleListener);
		}

	}

	public static class SnippetAvatarViewHolder extends AvatarViewHolder {
		TextView snippetView;

		SnippetAvatarViewHolder(ViewGroup parent, Callback<MailItemViewHolder> clickListener, Callback<MailItemViewHolder>
				longClickListener) {
			super(parent, clickListener, longClickListener);
		}
	}

	/**
	 * Handles a plain row click. Rows whose message is no longer in the list are ignored. While
	 * anything is checked, a click toggles that row's selection; otherwise it closes quick actions
	 * and opens the message through itemClickListener.
	 */
	private final Callback<MailItemViewHolder> bindListener = new Callback<MailItemViewHolder>() {
		@Override
		public void invoke(MailItemViewHolder holder) {
			if (null != findMessage(holder.getMessageId())) {
				if (selection.selectedCount > 0) {
					// Marks the holder so the rebind from toggleSelection's notifyItemChanged
					// passes selectOnly as true.
					holder.pendingSelection = selection.selectedCount > 0;
					toggleSelection(holder.getItemPosition());
					if (!holder.pendingSelection) {
						holder.pendingSelection = selection.selectedCount > 0;
					}
				} else {
					// Open quick actions are reset before the message is opened.
					resetQuickActions();
					/** Обработка события клика по почтовому сообщению*/
					if (itemClickListener != null) {
						itemClickListener.invoke(holder);
					}
				}
			}
		}
	};

	/**
	 * Handles a long click: it closes quick actions, toggles this row's selection and marks the
	 * holder pending for its next bind. A long click on an unchecked row therefore starts
	 * selection.
	 */
	private final Callback<MailItemViewHolder> recycleListener = new Callback<MailItemViewHolder>() {
		@Override
		public void invoke(MailItemViewHolder holder) {
			resetQuickActions();
			toggleSelection(holder.getItemPosition());
			holder.pendingSelection = true;
		}
	};

	/**
	 * Checkbox or avatar tap: flips the checked state of the message stored in the view's tag. It
	 * reports the count change and rebinds the one row.
	 */
	private final View.OnClickListener itemClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MailMessage message = (MailMessage) view.getTag();
			int oldCount = selection.selectedCount;
			setMessageSelected(message, !selection.isSelected(message.getId()), false);
			int newCount = selection.selectedCount;
			changeNotifier.onSelectionCountChanged(oldCount, newCount);
			/** Позиция хранится в теге корневого view элемента списка*/
			View itemView = (View) view.getTag(R.id.mail_list);
			// Two steps: the checkbox's R.id.mail_list tag holds the row's root view, and that
			// view's own R.id.mail_list tag holds the Integer position set in bindMessage.
			notifyItemChanged((Integer) itemView.getTag(R.id.mail_list));
		}
	};

	private final ChangeNotifier changeNotifier;

	/**
	 * Serializable so a whole StateList can be saved through getSelectionState and given back to
	 * restoreSelection.
	 */
	static class SelectionEntry implements Serializable {

		boolean selected;
	}

	/**
	 * Map from message id to checked state, with a count of entries whose state is true. The
	 * TreeMap keeps ids sorted, so lists of ids come back in key order.
	 */
	public static class StateList implements Serializable {
		/**
		 * Always equals the number of entries with selected true, as long as every change goes
		 * through setSelected, removeEntry or clear.
		 */
		private int selectedCount;
		private final TreeMap<String, SelectionEntry> entries = new TreeMap<>();

		/**
		 * Returns a new list, so callers may remove entries while iterating over it.
		 */
		public List<String> getIdsWithState(final boolean selected) {
			return collect(new EntryMapper<String>() {
				@Override
				public String map(Map.Entry<String, SelectionEntry> entry) {
					return entry.getValue().selected == selected ? entry.getKey() : null;
				}
			});
		}

		private interface EntryMapper<T> {
			T map(Map.Entry<String, SelectionEntry> entry);
		}

		/**
		 * Entries the mapper turns into null are skipped, which is how getIdsWithState filters by
		 * state.
		 */
		private <T> List<T> collect(EntryMapper<T> mapper) {
			List<T> result = new ArrayList<>();
			for (Map.Entry<String, SelectionEntry> entry : entries.entrySet()) {
				T data = mapper.map(entry);
				if (data != null) {
					result.add(data);
				}
			}
			return result;
		}

		/**
		 * An unknown id starts as unselected, so selecting it adds one. Unselecting an unknown id
		 * leaves the count alone but still stores an entry with selected false.
		 */
		public void setSelected(String messageId, boolean selected) {
			SelectionEntry entry = entries.get(messageId);
			if (entry == null) {
				entry = new SelectionEntry();
			}
			// The count only moves when the state actually flips, so repeated calls with the same
			// value do nothing to it. Example: true, true, false on one id gives 1, 1, 0.
			if (entry.selected != selected) {
				selectedCount += selected ? 1 : -1;
			}
			entry.selected = selected;
			entries.put(messageId, entry);
		}

		public SelectionEntry getEntry(String messageId) {
			return entries.get(messageId);
		}

		public void clear() {
			entries.clear();
			selectedCount = 0;
		}

		/**
		 * Removing an unselected entry leaves the count unchanged; an unknown key returns null.
		 */
		public SelectionEntry removeEntry(Object key) {
			SelectionEntry entry = entries.remove(key);
			if (entry != null) {
				selectedCount += entry.selected ? -1 : 0;
			}
			return entry;
		}

		public boolean isSelected(String messageId) {
			final SelectionEntry selectionEntry = entries.get(messageId);
			return selectionEntry == null ? false : selectionEntry.selected;
		}
	}

	private final Context context;
	private List<MailMessage> messages = new ArrayList<>();
	private final LayoutInflater inflater;
	private boolean selectionMode;
	private StateList selection;
	private MailboxHandler mailboxHandler;
	private Callback itemClickListener;
	private SelectionListener selectionListener;
	/**
	 * 0 when a selection was restored into a non-empty list. 1 when the list was empty outside
	 * selection mode, 2 when empty in selection mode.
	 */
	private int emptyState;
	/**
	 * Chosen by createBinder from the current settings and used for every row's view type, layout,
	 * holder and binding.
	 */
	private ViewHolderBinder<? extends MailItemViewHolder> viewTypeBinder;
	private final int avatarSize;
	/**
	 * Message drawn as selected while nothing is checked; cleared by setMessages when it leaves
	 * the list.
	 */
	private String selectedMessageId;

	public static interface SelectionListener {
		void onSelectionCleared();
	}

	public BaseMailMessagesAdapter(Context context, ChangeNotifier changeNotifier) {
		super(context);
		this.context = context;
		this.changeNotifier = changeNotifier;
		this.inflater = LayoutInflater.from(this.context);
		// The dimension is truncated to whole pixels.
		this.avatarSize = ((int) this.context.getResources().getDimension(R.dimen.mail_list_item_avatar_size));
		// Stable ids come from getItemId, so each message's row id must be unique within the list.
		setHasStableIds(true);
		selection = new StateList();
	}

	/**
	 * Registering an observer is when the preference listener is attached and the first binder is
	 * built. Methods that read viewTypeBinder need this step to have run first.
	 */
	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.registerAdapterDataObserver(observer);
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
		viewTypeBinder = createBinder();
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.unregisterAdapterDataObserver(observer);
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener
				(preferenceListener);
	}

	/**
	 * Maps the computed view type to one of the four binders through overridable factory methods.
	 */
	ViewHolderBinder<?> createBinder() {
		ViewHolderBinder<?> binder;
		switch (getViewType()) {
		case 0:
			binder = createDefaultBinder();
			break;
		case 1:
			binder = createAvatarBinder();
			break;
		case 2:
			binder = createSnippetBinder();
			break;
		case 3:
			binder = createSnippetAvatarBinder();
			break;
		default:
			// getViewType can only produce 0 to 3.
			throw new IllegalArgumentException("wrong view type - " + getViewType());
		}
		return binder;
	}

	/**
	 * Bit 0 is avatars and bit 1 is snippets. Example: avatars on and snippets off give 1 + 0 = 1;
	 * both on give 1 + 2 = 3.
	 */
	private int getViewType() {
		return (BaseSettingsActivity.isAvatarsEnabled(context) ? 1 : 0)
				+ ((!BaseSettingsActivity.isSnippetsEnabled(context) ? 0 : 1) << 1);
	}

	protected ViewHolderBinder<?> createAvatarBinder() {
		return new AvatarItemBinder();
	}

	protected ViewHolderBinder<?> createDefaultBinder() {
		return new DefaultBinder();
	}

	protected ViewHolderBinder<?> createSnippetAvatarBinder() {
		return new SnippetAvatarBinder();
	}

	protected ViewHolderBinder<?> createSnippetBinder() {
		return new SnippetBinder();
	}

	@Override
	public RecyclerView.ViewHolder createQuickActionHolder(QuickActionView parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Runs the parent adapter's binding first, then the current binder's binding for the message
	 * at position, using the row's itemView as the root view.
	 */
	public void bindMessageItem(MailItemViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// The raw cast lets the wildcard binder be passed to the generic bindItem.
		bindItem(holder.itemView, holder, getMessage(position), position, (ViewHolderBinder) viewTypeBinder);
	}

	@Override
	public View createItemView(ViewGroup parent, int viewType) {
		// viewType is ignored; the layout comes from the current binder and is inflated without a
		// parent.
		return inflateLayout();
	}

	@Override
	public QuickAction createQuickActions(int pos, ActionProvider provider) {
		// The actions reflect the message's state at the moment they are built.
		return new ItemAction(buildActions(getMessage(pos)), getQuickActionListener());
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindMessageItem((MailItemViewHolder) holder, position);
	}

	public void onHolderAttached(MailItemViewHolder holder) {
		super.onViewAttachedToWindow(holder);
	}

	/**
	 * Routes through onHolderAttached so overriding code receives a MailItemViewHolder.
	 */
	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		onHolderAttached((MailItemViewHolder) holder);
	}

	public void onHolderDetached(MailItemViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		onHolderDetached((MailItemViewHolder) holder);
	}

	protected <T extends MailItemViewHolder> void bindItem(View convertView, T holder, MailMessage message, int
			position, ViewHolderBinder<T> viewTypeBinder) {
		viewTypeBinder.bindMessage(convertView, holder, message, position);
	}

	/**
	 * The binder creates its holder class, then looks up that holder's views.
	 */
	private <T extends MailItemViewHolder> T createHolderWith(ViewGroup parent, ViewHolderBinder<T> viewTypeBinder) {
		T holder = viewTypeBinder.createHolder(parent);
		viewTypeBinder.initViews(holder, parent);
		return holder;
	}

	public MailMessage getMessage(int index) {
		return messages.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * All rows share one view type, the current binder's.
	 */
	@Override
	public int getItemViewType(int position) {
		return viewTypeBinder.getViewType();
	}

	private View inflateLayout() {
		return inflater.inflate(viewTypeBinder.getLayoutRes(), null);
	}

	public MailItemViewHolder createHolder(QuickActionView parent, int viewType) {
		return createHolderWith(parent, viewTypeBinder);
	}

	/**
	 * True only when the id has no entry at all; an entry that was unchecked by hand counts as
	 * present.
	 */
	private boolean isMissingSelection(String messageId) {
		return selection.getEntry(messageId) == null;
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	/**
	 * Used with setHasStableIds(true) to keep row identity across data changes.
	 */
	@Override
	public long getItemId(int position) {
		return getMessage(position).getRowId();
	}

	/**
	 * Linear search by id; returns null when no message matches.
	 */
	public MailMessage findMessage(String id) {
		for (MailMessage m : messages) {
			if (m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	public void clearMessages() {
		messages = null;
		messages = new ArrayList<>();
		notifyDataSetChanged();
	}

	/** Попадаем ли мы в режим выбора сообщений*/
	public boolean isSelectionMode() {
		return selectionMode;
	}

	/** Устанавливаем режим выбора сообщений*/
	private void setSelectionMode(boolean in) {
		selectionMode = in;
	}

	/**
	 * Enters selection mode first, so an empty list records emptyState 2.
	 */
	public void setSelection(StateList stateList) {
		setSelectionMode(true);
		restoreSelection(stateList);
	}

	/** Возвращаем идентификаторы всех выбранных писем*/
	public List<String> getSelectedIds() {
		return selection.getIdsWithState(true);
	}

	/** Возвращаем состояние выделения писем*/
	public Serializable getSelectionState() {
		return selection;
	}

	/**
	 * The given StateList object itself is kept, not copied, and its count is reported as a change
	 * from 0.
	 */
	public void restoreSelection(StateList selection) {
		if (messages == null || messages.isEmpty()) {
			// With no messages the selection is not applied; only the empty reason is recorded.
			emptyState = isSelectionMode() ? 2 : 1;
		} else {
			this.selection = selection;
			emptyState = 0;
			changeNotifier.onSelectionCountChanged(0, this.selection.selectedCount);
		}
	}

	/**
	 * The caller's list is kept as is; selection is then pruned against it before the full rebind.
	 */
	public void setMessages(List<MailMessage> messages) {
		this.messages = messages;
		updateSelectionAfterChange();
		notifyDataSetChanged();
	}

	/**
	 * Collects the ids now in the list. It clears the highlighted message if it is gone, and drops
	 * checked entries for vanished messages.
	 */
	private void updateSelectionAfterChange() {
		final HashSet<String> messageIds = new HashSet<>();
		boolean messageSelected = false;
		for (MailMessage message : messages) {
			if (message.getId().equals(selectedMessageId)) {
				messageSelected = true;
			}
			messageIds.add(message.getId());
		}
		String oldMessageId = selectedMessageId;
		// Keeps the highlighted id only if that message is still in the list.
		this.selectedMessageId = messageSelected ? selectedMessageId : null;
		// Listeners are told only when a highlighted message existed and was dropped, not when
		// none was set.
		if (!messageSelected && selectionListener != null && oldMessageId != null) {
			selectionListener.onSelectionCleared();
		}
		final int oldCount = selection.selectedCount;
		// Only checked entries are pruned; unchecked entries stay in the map. Example: checked {a,
		// b} with a new list of a and c removes b, and the count goes from 2 to 1.
		for (String currentId : selection.getIdsWithState(true)) {
			if (!messageIds.contains(currentId)) {
				selection.removeEntry(currentId);
			}
		}
		// The notifier is called only if pruning changed the count.
		if (oldCount != selection.selectedCount) {
			changeNotifier.onSelectionCountChanged(oldCount, selection.selectedCount);
		}
	}

	/** Меняем состояние выделенности всех писем на противоположное*/
	public void toggleSelectAll() {
		// Selection mode itself serves as the "all selected" test.
		boolean allSelected = isSelectionMode();
		if (allSelected) {
			deselectAll();
		} else {
			selectAll();
		}
	}

	public void selectAll() {
		setAllSelected(true);
	}

	public void deselectAll() {
		setAllSelected(false);
	}

	/**
	 * Rebinds every row and reports the count change once, after the whole batch.
	 */
	private void setAllSelected(boolean state) {
		int oldCount = selection.selectedCount;
		applySelectAll(state);
		notifyDataSetChanged();
		changeNotifier.onSelectionCountChanged(oldCount, selection.selectedCount);
	}

	public void setSelectedMessageId(String selectedMessageId) {
		this.selectedMessageId = selectedMessageId;
		notifyDataSetChanged();
	}

	public void applySelectAll(boolean state) {
		/** Устанавливаем состояние режима выделения*/
		setSelectionMode(state);
		/** Если находимся в режиме выделения, то выделяем все сообщения.
		 * Если находимся в режиме просмотра, то снимаем выделение*/
		if (state) {
			// Calls with notify false so each message does not trigger its own rebind;
			// setAllSelected does that once.
			for (MailMessage msg : messages) {
				setMessageSelected(msg, state, false);
			}
		} else {
			// Deselecting drops every entry, including unchecked ones, and resets the count to
			// zero.
			selection.clear();
		}
	}

	/** Устанавливаем состояние пометки сообщения*/
	public void setMessageSelected(MailMessage message, boolean selected, boolean notify) {
		// Messages not in the current list are ignored, as matched by equals.
		if (!messages.contains(message)) {
			return;
		}
		int oldCount = selection.selectedCount;
		selection.setSelected(message.getId(), selected);
		int newCount = selection.selectedCount;
		// Unchecking the last checked message leaves selection mode. Example: after select-all
		// over 3 messages, unchecking each one by one drops the count 3, 2, 1, 0, and selection
		// mode ends at 0.
		if (oldCount != 0 && newCount == 0 && isSelectionMode()) {
			setSelectionMode(false);
		}
		// With notify false the caller must rebind and report the count itself.
		if (notify) {
			notifyDataSetChanged();
			changeNotifier.onSelectionCountChanged(oldCount, newCount);
		}
	}

	int getAvatarSize() {
		return avatarSize;
	}

	/** Возвращаем количество выбранных сообщений*/
	public int getSelectedCount() {
		return selection.selectedCount;
	}

	/** Возвращаем выделенные сообщения*/
	public List<MailMessage> getSelectedMessages() {
		// Follows list order and includes only messages still in the list.
		List<MailMessage> selectedMessages = new ArrayList<>();
		for (MailMessage msg : messages) {
			if (selection.isSelected(msg.getId())) {
				selectedMessages.add(msg);
			}
		}
		return selectedMessages;
	}

	List<ActionItem> buildActions(MailMessage msg) {
		List<ActionItem> res = new ArrayList<>();
		// A null message yields an empty action list.
		if (msg == null) {
			return res;
		}
		final String id = msg.getId();
		assert id != null;
		res.addAll(buildBottomActions(msg));
		return res;
	}

	/**
	 * Builds the row actions in this order: archive or delete, spam or unspam where allowed, move,
	 * flag toggle, read toggle. Each is created by mailboxHandler for the message id.
	 */
	private List<ActionItem> buildBottomActions(MailMessage msg) {
		List<ActionItem> res = new ArrayList<>();
		final String id = msg.getId();
		CommonDataManager dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
		// The data manager's setting picks archive over delete, so a row has exactly one of the
		// two.
		if (dataManager.needArchiveAction()) {
			res.add(new ActionItem(R.drawable.ic_action_archive_contrast, mailboxHandler.createArchiveAction(id)));
		} else {
			res.add(new ActionItem(R.drawable.ic_action_delete_contrast, mailboxHandler.createDeleteAction(id)));
		}
		if (isSpamApplicable(msg)) {
			/** Если сообщение находится в спаме, предоставляем "убрать из спама" вместо
			 * действия "спам".*/
			if (msg.getFolder() == 950L) {
				res.add(new ActionItem(R.drawable.ic_action_unspam_contrast, mailboxHandler.createUnspamAction(id)));
			} else {
				res.add(new ActionItem(R.drawable.ic_action_spam_contrast, mailboxHandler.createSpamAction(id)));
			}
		}
		res.add(new ActionItem(R.drawable.ic_action_move_contrast, mailboxHandler.createMoveAction(id)));

		// A flagged message gets an action that unsets the flag, and an unflagged one gets an
		// action that sets it.
		if (msg.isFlagged()) {
			res.add(new ActionItem(R.drawable.ic_action_flag_contrast,
					mailboxHandler.createFlagAction(MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, id)));
		} else {
			res.add(new ActionItem(R.drawable.ic_action_unflag_contrast,
					mailboxHandler.createFlagAction(MarkMessageCommand.MARK_OPERATION.FLAG_SET, id)));
		}
		// The read action also offers the opposite of the current state: UNREAD_UNSET for new
		// messages and UNREAD_SET for the rest.
		if (msg.isNew()) {
			res.add(new ActionItem(R.drawable.ic_action_unread_contrast,
					mailboxHandler.createUnreadAction(MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, id)));
		} else {
			res.add(new ActionItem(R.drawable.ic_action_read_contrast,
					mailboxHandler.createUnreadAction(MarkMessageCommand.MARK_OPERATION.UNREAD_SET, id)));
		}
		return res;
	}

	/** Возращает true, если разрешено применять операцию спама для данного сообщения.*/
	private boolean isSpamApplicable(MailMessage msg) {
		// Uses the same two folders for which rows show recipients instead of the sender.
		return !(msg.getFolder() == 500000L || msg.getFolder() == 500001L);
	}

	/** Возвращаем причину, по которой список пустой*/
	public int getEmptyState() {
		return emptyState;
	}

	/** Обработка события клика по почтовому сообщению*/
	public void setItemClickListener(Callback itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setMailboxHandler(MailboxHandler mailboxHandler) {
		this.mailboxHandler = mailboxHandler;
	}

	public Context getContext() {
		return context;
	}

	public List<MailMessage> getMessages() {
		return messages;
	}

	public void toggleSelection(int position) {
		// The position must be valid for the current list, or getMessage throws.
		MailMessage message = getMessage(position);
		/** Вычисляем количество выбранных писем, чтобы передать лиснеру*/
		int oldCount = getSelectedCount();
		/** Инвертируем свойство*/
		setMessageSelected(message, !selection.isSelected(message.getId()), false);
		/** Вычисляем количество выбранных писем, чтобы передать лиснеру*/
		int newCount = getSelectedCount();
		// Reported even if the message was not in the list and nothing changed.
		changeNotifier.onSelectionCountChanged(oldCount, newCount);
		// Rebinds only this row, which also consumes any pending selection flag its holder
		// carries.
		notifyItemChanged(position);
	}

	/**
	 * Called from updateSelectionAfterChange when the highlighted message leaves the list.
	 */
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
}
