/*
 * Backs a content merger with one ORMLite DAO: getElements asks the subclass's prepareQuery for
 * the rows between first and last and runs that query, and the merger's change and delete
 * callbacks write straight to the same DAO. mRemoved sums the row counts the DAO reports as
 * deleted, across every delete call on the instance.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * A merger delegate over one DAO: subclasses say which rows a run covers and how elements are
 * added; a changed element is written over its row and missing ones are deleted. A failed write
 * throws IllegalStateException, which ends the merge.
 */
public abstract class DbMergerDelegate<T extends Identifier<?>> implements ContentMerger.ContentMergerDelegate<T> {

    private final Dao<T, ?> mDao;
    protected int mAdded;
    protected int mRemoved;

    public DbMergerDelegate(Dao<T, ?> dao) {
        mDao = dao;
    }

    public Dao<T, ?> getDao() {
        return mDao;
    }

    protected abstract PreparedQuery<T> prepareQuery(QueryBuilder<T, ?> builder, T first, T last) throws SQLException;

    @Override
    public List<T> getElements(T first, T last) throws SQLException {
        return mDao.query(prepareQuery(mDao.queryBuilder(), first, last));
    }

    @Override
    public void onElementChanged(T element, T stored, int newSize) {
        try {
            mDao.update(element);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't update element", e);
        }
    }

    @Override
    public void onElementsDeleted(List<T> elements, int newSize) {
        try {
            // Adds the count that delete returns; nothing in this class resets it, so the total
            // keeps growing while the instance lives.
            mRemoved += mDao.delete(elements);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't delete elements", e);
        }
    }
}
