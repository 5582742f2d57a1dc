/*
 * The contract between the folder password dialogs and their activity: it holds the refused
 * request's callback and is told when the dialogs close or the folder stays locked.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * The activity behind the folder password dialogs. It keeps the callback of the refused access
 * while they are shown.
 */
public interface FolderPasswordHost {

    AccessCallBack getAccessCallBack();

    /**
     * The password dialogs are gone.
     */
    void closeDialog();

    /**
     * The folder stays locked: the host leaves it.
     */
    void onFolderSelected(MailBoxFolder folder);
}
