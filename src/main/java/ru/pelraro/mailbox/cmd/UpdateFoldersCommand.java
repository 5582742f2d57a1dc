/*
 * Fills in the account name on each MailBoxFolder, so UpdateEntitiesCommand's replacement of the
 * account's folders stores them under that account.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Stores the account's folder list as the server gave it.
 */
public class UpdateFoldersCommand extends UpdateEntitiesCommand<MailBoxFolder> {

    public UpdateFoldersCommand(Dao<MailBoxFolder, Integer> dao, EntitiesParams<MailBoxFolder> params) {
        super(dao, params);
    }

    @Override
    protected void setAccount(MailBoxFolder folder, String account) {
        folder.setAccountName(account);
    }
}
