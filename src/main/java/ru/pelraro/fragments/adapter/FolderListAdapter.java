/*
 * Move-folders adapter that fetches its own folders. The constructor passes the hidden ids and
 * change listener to MoveFoldersAdapter, then starts a FoldersLoader for the login whose callback
 * passes the folders to setFolders. onDataChanged does nothing.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.FoldersLoader;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderListAdapter extends MoveFoldersAdapter {

    private FoldersLoader.FoldersCallback foldersCallback = new FoldersLoader.FoldersCallback() {
        @Override
        public void onFoldersLoaded(List<MailBoxFolder> folders) {
            FolderListAdapter.this.setFolders(folders);
        }
    };

    public FolderListAdapter(Context context, List<Long> hideFolderId, String login, FoldersChangeListener foldersChangeListener) {
        super(context, hideFolderId, foldersChangeListener);
        // The load starts after super, so the base is fully built before the callback can call
        // setFolders.
        loadFolders(context, login);
    }

    @Override
    public void onDataChanged() {

    }


    private void loadFolders(Context context, String login) {
        FoldersLoader foldersLoader = new FoldersLoader(context, foldersCallback);
        foldersLoader.loadFolders(login);
    }
}
