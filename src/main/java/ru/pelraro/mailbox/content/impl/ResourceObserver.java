/*
 * Matches content-type strings against the set it was built with; CommonDataManager asks
 * isObserving for each change and calls onChanged on a match.
 */
package ru.pelraro.mailbox.content.impl;

import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Watches content types of the local store, such as
 * "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder". The data manager it is registered
 * with calls onChanged when a resource of one of these types changes.
 */
public class ResourceObserver extends DataSetObserver {

    private final Set<String> mTypes;

    public ResourceObserver(String... types) {
        // Duplicate types collapse into one; an observer built with no types never matches.
        mTypes = new HashSet<String>(Arrays.asList(types));
    }

    public boolean isObserving(String type) {
        return mTypes.contains(type);
    }
}
