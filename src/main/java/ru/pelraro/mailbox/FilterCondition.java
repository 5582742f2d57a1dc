/*
 * Maps one matched sender value to a row of filter_condition, tied to its filter by a foreign key
 * column.
 */
package ru.pelraro.mailbox;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.Filter;

/**
 * One sender address (or part of one) that a filter matches.
 */
@DatabaseTable(tableName = FilterCondition.TABLE_NAME)
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 4417260961830133420L;

    public static final String TABLE_NAME = "filter_condition";

    /**
     * Generated by the database on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    @DatabaseField(columnName = "filter", foreign = true)
    private transient Filter mFilter;
    @DatabaseField(columnName = "value")
    private String mValue;

    /**
     * ORMLite uses the no-argument constructor to build instances when it reads rows.
     */
    FilterCondition() {
    }

    public FilterCondition(Filter filter, String value) {
        mFilter = filter;
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
