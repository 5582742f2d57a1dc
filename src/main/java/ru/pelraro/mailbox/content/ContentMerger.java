/*
 * Merges in one pass over the run: optional trimming first, then each element matched, added or
 * changed, and finally the leftovers reported as deleted. The stored range is read at most once,
 * lazily, on the first element hasElement accepts, into a private list. Every match is removed
 * from that list, so what remains at the end are the stored elements the run no longer has. An
 * element whose id repeats an earlier one in the run finds nothing left and is added.
 */
package ru.pelraro.mailbox.content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Merges a run of elements, as the server lists them, into the stored ones through a delegate.
 * First the delegate may drop what is stored above the run's first element (removeTop) and below
 * its last one (removeBottom). Then each element the delegate may already hold (hasElement) is
 * looked up by id among the stored elements from the first to the last one: a stored one that
 * differs is changed, an element not found is added, and the stored ones of that range the run
 * lacks are reported deleted.
 */
public class ContentMerger<T extends Identifier<?>> {

    private final boolean mRemoveTop;
    private final boolean mRemoveBottom;
    private final ContentMergerDelegate<T> mDelegate;

    public ContentMerger(boolean removeTop, boolean removeBottom, ContentMergerDelegate<T> delegate) {
        mRemoveTop = removeTop;
        mRemoveBottom = removeBottom;
        mDelegate = delegate;
    }

    /**
     * False when the delegate failed with an SQLException or IllegalStateException; what it
     * wrote before stays.
     */
    public boolean merge(List<T> elements) {
        // An empty run calls nothing on the delegate, not even removeTop or removeBottom, and
        // counts as success.
        if (elements.isEmpty()) {
            return true;
        }
        T first = elements.get(0);
        T last = elements.get(elements.size() - 1);
        // Passed to every callback as the new size.
        int size = elements.size();
        try {
            // Trimming comes before the look-up, so a getElements that reads storage sees what was
            // kept.
            if (mRemoveTop) {
                mDelegate.removeTop(first);
            }
            if (mRemoveBottom) {
                mDelegate.removeBottom(last);
            }
            List<T> stored = null;
            for (T element : elements) {
                T old = null;
                if (mDelegate.hasElement(element)) {
                    if (stored == null) {
                        // Copied, so take can remove matches even when the delegate returns an
                        // unmodifiable list, and the delegate's own list stays as it was.
                        stored = new ArrayList<T>(mDelegate.getElements(first, last));
                    }
                    // For example, with run ids 5,7 and stored ids 5,6,7, the 5 and the 7 are
                    // taken and 6 stays to be reported deleted. The 5 or the 7 is reported changed
                    // only if it does not equal its stored copy.
                    old = take(stored, element);
                }
                // Also reached when hasElement is false, in which case no look-up is done.
                if (old == null) {
                    mDelegate.onElementAdded(element, size);
                } else if (!old.equals(element)) {
                    mDelegate.onElementChanged(element, old, size);
                }
            }
            // When hasElement rejected every element, nothing is read and no deletion is reported.
            if (stored != null && !stored.isEmpty()) {
                mDelegate.onElementsDeleted(stored, size);
            }
            return true;
        } catch (SQLException | IllegalStateException e) {
            return false;
        }
    }

    private static <T extends Identifier<?>> T take(List<T> stored, T element) {
        for (Iterator<T> it = stored.iterator(); it.hasNext(); ) {
            T old = it.next();
            // A stored element with a null id never matches, while the run element's id may be
            // null.
            if (old.getId() != null && old.getId().equals(element.getId())) {
                it.remove();
                return old;
            }
        }
        return null;
    }

    /**
     * Does the storing for a merger. The int each callback gets is the size of the merged run.
     */
    public interface ContentMergerDelegate<T extends Identifier<?>> {

        /**
         * The stored elements from first to last, in the run's order.
         */
        List<T> getElements(T first, T last) throws SQLException;

        /**
         * False when the element cannot be stored yet, so it is added without a look-up.
         */
        boolean hasElement(T element);

        void onElementAdded(T element, int newSize);

        void onElementChanged(T element, T stored, int newSize);

        void onElementsDeleted(List<T> elements, int newSize);

        /**
         * Removes what is stored above the element; returns how many.
         */
        int removeTop(T element);

        /**
         * Removes what is stored below the element; returns how many.
         */
        int removeBottom(T element);
    }
}
