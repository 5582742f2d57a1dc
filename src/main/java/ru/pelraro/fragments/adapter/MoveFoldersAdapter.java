/*
 * Folder list for choosing a move target, built on MailFoldersAdapter2 with the
 * folder_move_list_item layout and the dark folder icons. Folders whose ids are in the disabled
 * list passed at construction are reported as not enabled and their rows are drawn disabled, so
 * the list view does not let them be picked.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MoveFoldersAdapter extends MailFoldersAdapter2 {

    /**
     * Copied at construction, so later changes to the caller's list have no effect; a null
     * argument leaves it empty and every folder enabled.
     */
    private final List<Long> disabledIds = new ArrayList<Long>();

    public MoveFoldersAdapter(Context context, List<Long> disabledIds, FoldersChangeListener foldersChangeListener) {
        super(context, foldersChangeListener, R.layout.folder_move_list_item);
        if (disabledIds != null) {
            this.disabledIds.addAll(disabledIds);
        }
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View view, int position) {
        super.bindFolder(folder, view, position);
        // Binding and isEnabled share one rule, so a row looks disabled exactly when it cannot be
        // clicked.
        view.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // The id is unboxed to long and boxed back to Long for contains, which matches the Long
        // entries.
        long folderId = getFolder(position).getId();
        return !disabledIds.contains(folderId);
    }

    @Override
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
}
