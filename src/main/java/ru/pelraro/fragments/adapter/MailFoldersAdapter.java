/*
 * Binds folders for the main folder list on top of MailFoldersAdapter2, using the folder_list_item
 * layout. After the base binding it highlights both the title and the row when the folder is the
 * current one in getDataManager2. It then decides what else the row shows: nothing extra for the
 * all-mail folder, a clean button for trash and spam, and an unread counter for every other
 * folder. The clean button hands its folder to the FolderCleanListener given at construction.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "MailFoldersAdapter")
public class MailFoldersAdapter extends MailFoldersAdapter2 {

    private static final Log log = Log.getLog(MailFoldersAdapter.class);

    /**
     * May be null, in which case clicking the clean button does nothing.
     */
    private final FolderCleanListener listener3;

    public MailFoldersAdapter(Context context, FolderCleanListener listener, FoldersChangeListener foldersChangeListener) {
        super(context, foldersChangeListener, R.layout.folder_list_item);
        listener3 = listener;
    }

    @Override
    protected void bindFolder(final MailBoxFolder folder, View view, int position) {
        // Base binding runs first; the casts below assume getTitleView is a HighlightedTextView
        // and the row root is a HightLightedLayout, and both are highlighted only when the folder
        // id equals the current folder id.
        super.bindFolder(folder, view, position);
        ((HighlightedTextView) getTitleView()).setHighlighted(folder.getId().longValue() == getDataManager2().getCurrentFolderId());
        ((HightLightedLayout) view).setHighlighted(folder.getId().longValue() == getDataManager2().getCurrentFolderId());
        updateFolderButtons(folder, view);
    }

    private void updateFolderButtons(final MailBoxFolder folder, View parent) {
        final TextView counter = (TextView) parent.findViewById(R.id.counter);
        final TextView cleanButton = (TextView) parent.findViewById(R.id.button_clean);
        // The all-mail check comes first, so a folder matching it never gets the clean button or
        // the counter, even if a later check would also match.
        if (MailBoxFolder.isAllMail(folder)) {
            cleanButton.setVisibility(View.GONE);
            counter.setVisibility(View.GONE);
        } else if (MailBoxFolder.isTrash(folder) || MailBoxFolder.isSpam(folder)) {
            counter.setVisibility(View.GONE);
            setupCleanButton(folder, cleanButton);
        } else {
            cleanButton.setVisibility(View.GONE);
            updateCounter(folder, counter);
        }
    }

    /**
     * Clean is offered only when the folder holds messages; a new listener is set on every bind,
     * so a recycled button always cleans the folder now bound.
     */
    private void setupCleanButton(final MailBoxFolder folder, TextView cleanButton) {
        if (folder.getMessagesCount() > 0) {
            cleanButton.setVisibility(View.VISIBLE);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener3 != null) {
                        listener3.onClean(folder);
                    }
                }
            });
        } else {
            cleanButton.setVisibility(View.GONE);
        }
    }

    private void updateCounter(final MailBoxFolder folder, TextView counter) {
        // A count of zero or below hides the counter; for example, 3 unread shows the text 3.
        int unreadCount = folder.getUnreadMessagesCount();
        if (unreadCount > 0) {
            counter.setText(String.valueOf(unreadCount));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getIconRes(MailBoxFolder folder) {
        return folder.isPasswordFolder() ? com.my.mail.R.drawable.ic_folder_lock_folder :
                MailBoxFolder.isIncoming(folder) ? com.my.mail.R.drawable.ic_folder_inbox :
                        MailBoxFolder.isSpam(folder) ? com.my.mail.R.drawable.ic_folder_spam :
                                MailBoxFolder.isSent(folder) ? com.my.mail.R.drawable.ic_folder_sent :
                                        MailBoxFolder.isDraft(folder) ? com.my.mail.R.drawable.ic_folder_drafts :
                                                MailBoxFolder.isTrash(folder) ? com.my.mail.R.drawable.ic_folder_trash :
                                                        MailBoxFolder.isAllMail(folder) ? com.my.mail.R.drawable.ic_folder_archive :
                                                                MailBoxFolder.isVirtualFlagged(folder) ? com.my.mail.R.drawable.ic_folder_flagged :
                                                                        MailBoxFolder.isVirtualUnread(folder) ? com.my.mail.R.drawable.ic_folder_unreaded : R.drawable.ic_folder;
    }

    /**
     * Receives the trash or spam folder whose clean button was clicked.
     */
    public interface FolderCleanListener {
        void onClean(MailBoxFolder folder);
    }
}
