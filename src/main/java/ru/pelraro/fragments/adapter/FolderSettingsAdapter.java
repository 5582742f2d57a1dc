/*
 * Lists mailbox folders on a settings screen, each row showing an icon, the name, and edit and
 * delete buttons. The caller supplies the folders through setFolders and the two click listeners
 * at construction; each button carries its folder as its tag, so one shared listener can tell
 * which folder was clicked. getView reuses rows through a FolderViewHolder kept as the default
 * view tag, and bindHolder fills it, choosing the icon by folder kind and showing the buttons only
 * for folders that isEditable accepts. The row position is stored under a separate tag key as
 * well.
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

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty so getCount works before setFolders is called; setFolders swaps in the caller's
     * list without copying it.
     */
    private List<MailBoxFolder> folders;
    private final Context context;
    private final View.OnClickListener editListener;
    private final View.OnClickListener deleteListener;

    public FolderSettingsAdapter(Context context, View.OnClickListener editListener, View.OnClickListener deleteListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        folders = new ArrayList<MailBoxFolder>();
        this.editListener = editListener;
        this.deleteListener = deleteListener;
    }

    /**
     * Nothing here notifies observers, so the list view redraws only when the caller triggers it.
     */
    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the folder's own id, unboxed from getId, so every listed folder needs a non-null
        // id.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MailBoxFolder folder = getFolder(position);
        // Rows are inflated and bound only for a non-null folder.
        if (folder != null) {
            if (view == null) {
                view = inflater.inflate(R.layout.folder_settings_list_item, null);
                // The holder caches the four child views so that rebinding a recycled row skips
                // findViewById.
                FolderViewHolder holder = new FolderViewHolder(
                        (ImageView) view.findViewById(R.id.left_icon),
                        (TextView) view.findViewById(R.id.text),
                        view.findViewById(R.id.edit),
                        view.findViewById(R.id.delete));
                view.setTag(holder);
            }
            bindHolder(folder, (FolderViewHolder) view.getTag(), position);
        }
        // The position goes under a keyed tag so it does not overwrite the holder kept in the
        // default tag.
        view.setTag(R.id.folder_list, Integer.valueOf(position));
        return view;
    }

    /**
     * Subfolders get the subfolder_padding dimension as left padding on the icon; other folders
     * are reset to zero because the row may have been recycled from a subfolder.
     */
    protected void bindHolder(MailBoxFolder folder, FolderViewHolder holder, int position) {
        if (folder.isSubFolder()) {
            holder.icon.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            holder.icon.setPadding(0, 0, 0, 0);
        }
        holder.icon.setImageResource(getIconRes(folder));
        holder.name.setText(folder.getName(context));
        View editButton = holder.editButton;
        editButton.setVisibility(isEditable(folder) ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(editListener);
        // The folder itself is the tag the edit and delete listeners read back.
        editButton.setTag(folder);
        View deleteButton = holder.deleteButton;
        deleteButton.setVisibility(isEditable(folder) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(deleteListener);
        deleteButton.setTag(folder);
    }

    /**
     * Checks run in order and the first match wins: a password folder gets the lock icon whatever
     * else it is, and a folder matching no check gets the plain folder icon.
     */
    protected int getIconRes(MailBoxFolder folder) {
        return folder.isPasswordFolder() ? R.drawable.ic_lock_folder_dark :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_inbox_dark :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_spam_dark :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_sent_dark :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_drafts_dark :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_trash_dark :
                                                        MailBoxFolder.isAllMail(folder) ? R.drawable.ic_archive_dark :
                                                                MailBoxFolder.isVirtualFlagged(folder) ? R.drawable.ic_flagged_dark :
                                                                        MailBoxFolder.isVirtualUnread(folder) ? R.drawable.ic_unread_dark : R.drawable.ic_folder_dark;
    }

    // system folders, password folders and folders with subfolders cannot be edited or deleted
    private boolean isEditable(MailBoxFolder folder) {
        // Each id check unboxes getId, so the folder needs a non-null id; hasChildren runs last,
        // so its scan of the list is skipped when an earlier check already fails.
        return folder.getId().longValue() != 0L &&
                folder.getId().longValue() != 500000L &&
                folder.getId().longValue() != 500001L &&
                folder.getId().longValue() != 950L &&
                folder.getId().longValue() != 500002L &&
                folder.getId().longValue() != 500009L &&
                !folder.isPasswordFolder() && !hasChildren(folder.getId().longValue());
    }

    /**
     * Linear scan for any folder whose parent id equals folderId; true at the first hit, false for
     * an empty list.
     */
    private boolean hasChildren(long folderId) {
        for (MailBoxFolder folder : folders) {
            if (folder.getParentId() == folderId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the row's four child views and is stored as the row's default tag.
     */
    static class FolderViewHolder {
        private ImageView icon;
        private TextView name;
        private View editButton;
        private View deleteButton;

        public FolderViewHolder(ImageView icon, TextView name, View editButton, View deleteButton) {
            this.icon = icon;
            this.name = name;
            this.editButton = editButton;
            this.deleteButton = deleteButton;
        }
    }
}
