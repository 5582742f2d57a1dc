/*
 * Adapts the generic database merge callbacks to mail messages. Each callback that receives an
 * Identifier casts it to MailMessage and forwards it to a message-specific method that subclasses
 * can override. Insertion writes the message through the inherited DAO; the other hooks are left
 * to subclasses.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "SearchMailsMergerDelegate")
public class SearchMailsMergerDelegate extends DbMergerDelegate {

    private static final Log log = Log.getLog(SearchMailsMergerDelegate.class);

    public SearchMailsMergerDelegate(Dao dao) {
        super(dao);
    }

    @Override
    protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier requestElement, Identifier comparableElement) throws SQLException {
        // Elements must be MailMessage instances; any other Identifier fails with
        // ClassCastException here and in the other forwarding callbacks.
        return buildQuery(builder, (MailMessage)requestElement, (MailMessage)comparableElement);
    }

    protected PreparedQuery<MailMessage> buildQuery(QueryBuilder<MailMessage, Integer> builder, MailMessage requestElement, MailMessage comparableElement) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Receives the forwarded change callback, so a subclass overrides this to react to a replaced
     * message.
     */
    public void updateMessage(MailMessage oldContent, MailMessage newContent, int newSize) {
    }

    @Override
    public void onElementChanged(Identifier oldElement, Identifier newElement, int newSize) {
        updateMessage((MailMessage)oldElement, (MailMessage)newElement, newSize);
    }

    @Override
    public int removeTop(Identifier element) {
        return removeTopMessages((MailMessage)element);
    }

    @Override
    public int removeBottom(Identifier element) {
        return removeBottomMessages((MailMessage)element);
    }

    /**
     * Its value is what removeTop returns to the merger; this default returns 0.
     */
    public int removeTopMessages(MailMessage boundary) {
        return 0;
    }

    @Override
    public void onElementsDeleted(List elements, int newSize) {
    }

    public int removeBottomMessages(MailMessage boundary) {
        return 0;
    }

    @Override
    public void onElementAdded(Identifier element, int newSize) {
        insertMessage((MailMessage)element, newSize);
    }

    @Override
    public boolean hasElement(Identifier element) {
        return containsMessage((MailMessage)element);
    }

    public boolean containsMessage(MailMessage element) {
        return false;
    }

    /**
     * The message is marked as having no content before its row is created. mAdded is incremented
     * only after create succeeds; a SQLException skips the increment and is not rethrown, so the
     * merge continues with the next element.
     */
    public void insertMessage(MailMessage element, int newSize) {
        try {
            element.setHasContent(false);
            getDao().create(element);
            mAdded++;
            String insertInfo = "insertOK " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
        } catch (SQLException e) {
            String errorInfo = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
        }
    }
}
