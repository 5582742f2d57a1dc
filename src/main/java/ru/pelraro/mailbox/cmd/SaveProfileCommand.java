/*
 * Saves a profile into the database, updating the row with the same login or creating a new one. A
 * new profile is given the order number after the highest one among the sorted existing profiles.
 * An SQLException is printed and the command returns null either way.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.EagerForeignCollection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

/**
 * Command to add or update the <code>MailboxProfile</code> into the database.
 * If a mailbox with this login already exists, its order number is kept.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "UpdateSessionWithProfileCmd")
public class SaveProfileCommand extends MailCommand<MailboxProfile, Object> {

    private final static Log log = Log.getLog(SaveProfileCommand.class);
    private final Dao<MailboxProfile, String> profileDao;
    private MailboxProfile profile;

    public SaveProfileCommand(MailboxProfile profile, Dao<MailboxProfile, String> profileDao) {
        super(profile);
        this.profile = profile;
        this.profileDao = profileDao;
    }

    @Override
    protected Object onExecute() {
        try {
            List<MailboxProfile> profiles = profileDao.queryForAll();
            // The last element after sorting supplies the order number for a new profile, so this
            // relies on the natural order of MailboxProfile.
            Collections.sort(profiles);
            MailboxProfile existing = profileDao.queryForId(profile.getLogin());
            if (existing != null) {
                // The new profile takes the stored order number before it overwrites that row.
                profile.setOrderNumber(existing.getOrderNumber());
                profileDao.update(profile);
                // After an update the field holds the row read before the update, not the data
                // just written.
                profile = existing;
            } else {
                // With no stored profiles the new profile keeps its own order number; otherwise,
                // for example, a last order number of 2 gives 3.
                if(profiles.size() > 0) {
                    int mailboxNum = profiles.get(profiles.size() - 1).getOrderNumber();
                    profile.setOrderNumber(mailboxNum + 1);
                }
                // A new profile starts with an empty eager collection for invalid sessions.
                profile.setInvalidSessions(new EagerForeignCollection<>(null, null, null, null, null, true));
                profileDao.create(profile);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
