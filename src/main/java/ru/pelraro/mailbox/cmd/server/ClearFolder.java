/*
 * Has the same request, params and reply handling as DeleteFolder, with only the @UrlPath changed,
 * so any change to DeleteFolder changes this command too.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Removes all mail of a folder on the server (the server part of CleanFolderCommand). It sends
 * DeleteFolder's request to another path.
 */
@UrlPath(pathSegments = {"api", "v1", "folders", "clear"})
public class ClearFolder extends DeleteFolder {

    public ClearFolder(Context context, Params params) {
        super(context, params);
    }
}
