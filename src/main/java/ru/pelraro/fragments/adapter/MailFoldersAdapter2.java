/*
 * ListView adapter for the folders of a mailbox. It holds a list passed in through setFolders and
 * builds each row with an indent, icon, title, and a folder-kind id and tag. On construction it
 * registers a ResourceObserver with the app's data manager for account, folder and message
 * content. Any change or invalidation only calls the FoldersChangeListener; the adapter does not
 * reload by itself, so new rows appear only after setFolders. unregister removes the observer, and
 * subclasses supply the icon for each folder.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "MailFoldersAdapter")
public abstract class MailFoldersAdapter2 extends BaseAdapter {

    private static final Log LOG = Log.getLog(MailFoldersAdapter2.class);

    @Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	/**
	 * Watches the listed content types; both callbacks end in onDataChanged.
	 */
	private final ResourceObserver observer =
        new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.item/vnd.com.my.mailbox.content.folder",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

		@Override
		public void onChanged() {
			super.onChanged();
			MailFoldersAdapter2.this.onDataChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			// Invalidation is treated as a change, so the listener hears about both the same way.
			onChanged();
		}
	};

	private final Context context;
	private final LayoutInflater inflater;
	private final CommonDataManager dataManager;
	/**
	 * Starts empty and is replaced whole by setFolders, which keeps the given list by reference.
	 */
	private List<MailBoxFolder> folders;
	private final FoldersChangeListener listener;
	/**
	 * This field and iconView hold the views of the most recently bound row only and are
	 * overwritten on every bind.
	 */
	private TextView titleView;
	private ImageView iconView;
	private int layoutRes;

	public MailFoldersAdapter2(Context context, FoldersChangeListener listener, int layoutRes) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
		// Stays registered for the adapter's whole life, until unregister is called.
		dataManager.registerObserver(observer);
		folders = new ArrayList<MailBoxFolder>();
		this.listener = listener;
        this.layoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final MailBoxFolder folder = getFolder(position);
        if (folder != null) {
            if (convertView == null) {
                // Inflated with no parent, from the layout passed to the constructor.
                convertView = inflater.inflate(layoutRes, null);
            }
            bindFolder(folder, convertView, position);
        }
        // The position goes under the folder_list key, apart from the untagged folder set in
        // bindFolder, so both can be read back from the row.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
	}

    protected void bindFolder(MailBoxFolder folder, View convertView, int position) {
        convertView.setTag(folder);
        applyFolderTag(folder, convertView);
        iconView = (ImageView) convertView.findViewById(R.id.left_icon);
        // Subfolders get a left indent of the subfolder_padding dimension. Other rows reset
        // padding to zero, which matters because row views are reused.
        if (folder.isSubFolder()) {
            iconView.setPadding(
                    (int) getContext().getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            iconView.setPadding(0, 0, 0, 0);
        }

        iconView.setImageResource(getIconRes(folder));
        titleView = (TextView) convertView.findViewById(R.id.text);
        titleView.setText(folder.getName(getContext()));
    }

    public Context getContext() {
        return context;
    }

    public CommonDataManager getDataManager2() {
        return dataManager;
    }

    @Override
	public int getCount() {
		return folders.size();
	}

	public void unregister() {
		dataManager.unregisterObserver(observer);
	}

	public void onDataChanged() {
		listener.onFoldersChanged();
	}

	public void setFolders(List<MailBoxFolder> folders) {
		this.folders = folders;
		notifyDataSetChanged();
	}

	/**
	 * Returns the title view of the last row bound, not of any chosen position, and null before
	 * the first bind.
	 */
	public TextView getTitleView() {
		return titleView;
	}

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
	public long getItemId(int position) {
		// Positions past the end give -1 instead of throwing.
		return position < folders.size() ? getFolder(position).getId() : -1;
	}
	protected abstract int getIconRes(MailBoxFolder folder);

    protected void applyFolderTag(MailBoxFolder folder, View v) {
        // Checks run in this order and the first match wins, so a folder that passes several
        // checks gets the earliest kind. Each kind sets a string resource id as the view id and a
        // tag string under folder_tag_key, and unmatched folders fall to the usual kind.
        if (MailBoxFolder.isIncoming(folder)) {
            v.setId(R.string.inbox_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        } else if (MailBoxFolder.isDraft(folder)) {
            v.setId(R.string.drafts_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        } else if (MailBoxFolder.isSent(folder)) {
            v.setId(R.string.sent_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        } else if (MailBoxFolder.isSpam(folder)) {
            v.setId(R.string.spam_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        } else if (MailBoxFolder.isTrash(folder)) {
            v.setId(R.string.trash_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        } else if (MailBoxFolder.isAllMail(folder)) {
            v.setId(R.string.all_mail_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
        } else if (MailBoxFolder.isVirtualFlagged(folder)) {
            v.setId(R.string.tag_flagged_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
        } else if (MailBoxFolder.isVirtualUnread(folder)) {
            v.setId(R.string.tag_unread_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
        } else {
            v.setId(R.string.tag_usual_folder);
            v.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
        }
    }

	public interface FoldersChangeListener {
		void onFoldersChanged();
	}
}
