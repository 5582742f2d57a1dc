/*
 * Tests the local mail database behind MailContentProvider directly through its ORMLite DAOs,
 * under Robolectric. The helper mail inserts a minimal message row, and search applies a
 * MailboxSearch's where clauses limited to one account, in descending _id order. countChanged
 * counts one account's rows that have a given bit set in the changes column. The tests check that
 * rows and folders stay separate per account even with equal ids, and that the provider serves
 * contacts through a ContentResolver query. They also check that change bits set and clear
 * independently, and that flag and text searches pick the right rows.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@RunWith(RobolectricTestRunner.class)
public class MailContentProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Shared by the helpers. The count of 3 in the first test assumes no rows are left over from
     * another test.
     */
    private final Dao<MailMessage, Integer> mMails = MailContentProvider.getMailsDao(mContext);

    /**
     * Fills every field a row needs with fixed values: folder 0, the same date and the same
     * sender. Only id, account, subject and flag differ between rows, and create writes the row at
     * once.
     */
    private MailMessage mail(String account, String id, String subject, boolean flagged) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(account);
        message.setFolder(0L);
        message.setDate(new Date(1000L));
        message.setFromFull("Ann <ann@mail.example>");
        message.setToFull(account);
        message.setSubject(subject);
        message.setSnippet("");
        message.setFlagged(flagged);
        mMails.create(message);
        return message;
    }

    /**
     * The account part of SearchLocalCommand's query, newest first.
     */
    private List<String> search(MailboxSearch search, String account) throws SQLException {
        QueryBuilder<MailMessage, Integer> qb = mMails.queryBuilder();
        Where<MailMessage, Integer> where = qb.where();
        search.addWhereClauses(where);
        where.and().eq("account", account);
        // Sorts by the _id column descending. With ids inserted in rising order, as in every test
        // here, results read newest first, for example "[2, 1]".
        qb.orderBy("_id", false);
        List<String> ids = new ArrayList<String>();
        for (MailMessage message : qb.query()) {
            ids.add(message.getId());
        }
        return ids;
    }

    /**
     * Rows with the bit set, the test SelectChangedMailsCommand builds.
     */
    private long countChanged(String account, int bit) throws SQLException {
        // Counts one account's rows whose changes column has the bit set. For bit 3 the test is
        // (changes & 8) = 8, so other set bits do not affect the count.
        return mMails.queryBuilder().where().eq("account", account).and()
                .raw("( changes & (1 << " + bit + " ) ) = (1 << " + bit + " )").countOf();
    }

    @Test
    public void twoAccountsKeepTheirOwnMailAndFolders() throws SQLException {
        mail("a@mail.example", "10", "report", false);
        mail("b@mail.example", "10", "report", false);
        mail("b@mail.example", "11", "report draft", false);
        assertEquals(3, mMails.countOf());
        assertEquals(1, search(MailboxSearch.forText("report"), "a@mail.example").size());
        assertEquals(2, search(MailboxSearch.forText("report"), "b@mail.example").size());
        // A subject search on the second account finds both subjects that contain the word, with
        // 11 before 10 because of the descending order.
        assertEquals("[11, 10]", search(MailboxSearch.forSubject("report"), "b@mail.example").toString());

        Dao<MailBoxFolder, Integer> folders = MailContentProvider.getFoldersDao(mContext);
        for (String account : new String[]{"a@mail.example", "b@mail.example"}) {
            // Both accounts get a folder with the same id 0, so the update below must touch only
            // the second account's row.
            MailBoxFolder inbox = new MailBoxFolder("Inbox", 0L);
            inbox.setAccountName(account);
            folders.create(inbox);
        }
        // The lookup needs both id and account, because the id alone matches one row for each
        // account.
        MailBoxFolder inboxOfB = folders.queryBuilder().where().eq("_id", 0L).and().eq("account", "b@mail.example").queryForFirst();
        inboxOfB.setMessagesCount(2);
        folders.update(inboxOfB);
        // FoldersLoader's query: one account, by the "index" column
        QueryBuilder<MailBoxFolder, Integer> foldersOfA = folders.queryBuilder();
        foldersOfA.where().eq("account", "a@mail.example");
        List<MailBoxFolder> inboxOfA = foldersOfA.orderBy("index", true).query();
        assertEquals(1, inboxOfA.size());
        // The first account's inbox still holds 0 messages, so setting the other account's count
        // did not spread to it.
        assertEquals(0, inboxOfA.get(0).getMessagesCount());
    }

    @Test
    public void providerServesTheContactsTable() throws SQLException {
        // Registers the provider under its authority so the resolver query below reaches it. The
        // DAO insert goes through the same helper, so the provider sees the new row.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        Dao<Contact, Integer> contacts = MailContentProvider.getHelper(mContext).getDao(Contact.class);
        contacts.create(new Contact("a@mail.example", "ann@mail.example", "Ann"));
        // The selection binds one argument inside an IN list, and the projection asks for two
        // columns.
        Cursor cursor = mContext.getContentResolver().query(Contact.CONTENT_URI, new String[]{"_id", "email"},
                "email IN ( ? )", new String[]{"ann@mail.example"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void localChangeBitIsSetAndClearedAlone() throws SQLException {
        MailMessage message = mail("a@mail.example", "10", "x", false);
        // Bits 1 and 3 are set together on the row's current mask, so the test can later show that
        // clearing bit 3 leaves bit 1 set.
        message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask()).setBit(1, true).setBit(3, true).getValue());
        mMails.update(message);
        assertEquals(1, countChanged("a@mail.example", 3));
        // The same bit queried for another account finds nothing, because the query filters by
        // account.
        assertEquals(0, countChanged("b@mail.example", 3));

        message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask()).setBit(3, false).getValue());
        mMails.update(message);
        assertEquals(0, countChanged("a@mail.example", 3));
        assertEquals(1, countChanged("a@mail.example", 1));
    }

    @Test
    public void searchWithFlagKeepsFlaggedMailAndTextSearchIgnoresFlags() throws SQLException {
        mail("a@mail.example", "1", "hello", true);
        mail("a@mail.example", "2", "hello", false);
        mail("a@mail.example", "3", "other", false);

        // The all-flagged virtual folder keeps only row 1, the one created with the flag set.
        assertEquals("[1]", search(MailboxSearch.forVirtualFolder(MailBoxFolder.FOLDER_ID_ALL_FLAGGED), "a@mail.example").toString());
        // Text search returns both rows with that subject, whatever their flag, and leaves out the
        // row with the other subject.
        assertEquals("[2, 1]", search(MailboxSearch.forText("hello"), "a@mail.example").toString());
        assertEquals("[]", search(MailboxSearch.forVirtualFolder(MailBoxFolder.FOLDER_ID_ALL_UNREAD), "a@mail.example").toString());
    }
}
