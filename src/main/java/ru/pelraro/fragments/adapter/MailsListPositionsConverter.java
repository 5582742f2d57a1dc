/*
 * Keeps the displayed order of a mail list into which extra items are injected. positions holds
 * one ViewPosition per displayed row; its type picks the entry of the adapters list (0 for regular
 * rows, 1 for injections), and its position is the index within that adapter. init supplies the
 * AdvertisingSettings, the item cap and the injection numbers to skip; setIds remaps the rows
 * whenever the set of ids changes, and setCurrentPosition recomputes how many injections the
 * current list length allows. The PositionProvider methods turn a displayed index into an adapter
 * and an index, adding the 100000 offset to injected view types.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "MailsListPositionsConverter")
class MailsListPositionsConverter implements PositionProvider {

    private static final Log log = Log.getLog(MailsListPositionsConverter.class);
    /**
     * Null until init; while it is null, toAdapterPosition returns indices unchanged and injection
     * checks report no injection.
     */
    private AdvertisingSettings adSettings;
    /**
     * No injection is placed below this list length; init replaces the default with the value from
     * the settings.
     */
    private int letterInjectionMin = 2;
    /**
     * Length of the id list last applied, which drives injectionLimit.
     */
    private int currentPosition;
    /**
     * How many injection numbers, counting from 0, buildPositions may place.
     */
    private int injectionLimit;
    private final List<ViewPosition> positions = new ArrayList<ViewPosition>();
    private int itemCount;
    /**
     * Ids as last applied; mergeIds temporarily trims it to the dropped ids, and applyIds then
     * resets it to the new list.
     */
    private final List<String> previousIds = new ArrayList<String>();
    /**
     * Injection numbers that buildPositions skips.
     */
    private final List<Integer> injectedPositions = new ArrayList<Integer>();

    /**
     * Order matters: reset clears the positions, the limit is then computed from the new settings,
     * and only after that are positions rebuilt from the last known ids.
     */
    void init(AdvertisingSettings adSettings, int itemCount, List<Integer> injectedPositions){
        this.adSettings = adSettings;
        this.itemCount = itemCount;
        letterInjectionMin = adSettings.getLetterInjectionMin();
        this.injectedPositions.clear();
        this.injectedPositions.addAll(injectedPositions);
        reset();
        updateInjectionLimit();
        rebuildPositions();
    }

    void rebuildPositions() {
        buildPositions(previousIds);
    }

    private boolean isSlotFree(int position) {
        return !injectedPositions.contains(position);
    }

    /**
     * Appends the regular entries first, then inserts each free injection number k at index first
     * + interval*k of the combined list. For example, first 3, interval 5, ten ids and a limit of
     * 2 give r0 r1 r2 A0 r3 r4 r5 r6 A1 r7 r8 r9, with interval - 1 rows between injections. An
     * empty id list gets no injections.
     */
    private void buildPositions(List<String> ids) {
        for (int i=0; i<ids.size(); i++){
            ViewPosition position = new ViewPosition(i, 0);
            positions.add(position);
        }
        for (int i=0; i<getInjectionLimit() && !ids.isEmpty(); i++){
            if (isSlotFree(i)) {
                int index = positionForInjection(i);
                final ViewPosition viewPosition = new ViewPosition(i, 1);
                positions.add(index, viewPosition);
            }
        }
    }

    private Comparator<String> getIdComparator() {
        return idComparator;
    }

    void setInjectionLimit(int injectionLimit){
        this.injectionLimit = injectionLimit;
    }

    void setCurrentPosition(int currentPosition){
        if (this.currentPosition != currentPosition) {
            this.currentPosition = currentPosition;
            updateInjectionLimit();
        }
    }

    /**
     * Compares the lists as sets, so a reordered list or one with repeated ids does not count as a
     * change.
     */
    private boolean isChanged(List<String> ids) {
        return !ids.containsAll(previousIds) || !previousIds.containsAll(ids);
    }

    protected List<ViewPosition> getPositions() {
        return positions;
    }

    /**
     * Acts only when the id set changed. Regular rows are then moved to the new descending order:
     * each old index becomes the index of its old id in totalIds, rows of dropped ids are removed,
     * new ids are inserted after any injections ahead of them, and fillGap appends indices past
     * the last old id. For example, with old ids c b a and new ids d c b a, rows 0, 1, 2 become 1,
     * 2, 3 and d is inserted as row 0.
     */
    protected void applyIds(List<String> ids) {
        List<String> totalIds = new ArrayList<String>();
        if (isChanged(ids)) {
            if (ids.isEmpty()) {
                positions.clear();
                previousIds.clear();
            }
            if (ids.size() != getCurrentPosition()) {
                setCurrentPosition(ids.size());
            }
            // A copy of the old ids, taken before mergeIds trims previousIds; both loops below
            // stop while it is empty, so a first load goes only through buildPositions.
            List<String> toDelete = new ArrayList<String>(previousIds);
            mergeIds(totalIds, ids);
            for (int i=0; i<positions.size() && !toDelete.isEmpty(); i++){
                ViewPosition currentPosition = positions.get(i);
                if (currentPosition.getType() == 0) {
                    int prevInd = indexOfId(currentPosition.getPosition(), totalIds, toDelete);
                    currentPosition.setPosition(prevInd);
                }
            }
            removeUnresolved();
            // After the remapping, so that a list none of whose ids stayed is built anew too.
            if (!hasRegularPositions()) {
                positions.clear();
                buildPositions(ids);
            }
            // Keeps only the ids that were not present before.
            List<String> totalTrueIdList = new ArrayList<String>(totalIds);
            totalTrueIdList.removeAll(toDelete);
            for (int i=0; i<totalTrueIdList.size() && !toDelete.isEmpty(); i++){
                String trueId = totalTrueIdList.get(i);
                int pos = totalIds.indexOf(trueId);
                // Inserts only within the current list, and countInjectionsBefore shifts the index
                // past the injections already ahead of it.
                if (pos < positions.size()) {
                    int injections = countInjectionsBefore(pos);
                    ViewPosition newPos = new ViewPosition(pos, 0);
                    if (!positions.contains(newPos)) {
                        positions.add(pos + injections, new ViewPosition(pos, 0));
                    }
                }
            }
            previousIds.clear();
            previousIds.addAll(ids);
            if(!toDelete.isEmpty()) {
                // Index of the last old id in the new order, or -1 if that id was dropped, which
                // fillGap ignores.
                int lastInd = totalIds.indexOf(toDelete.get(toDelete.size() - 1));
                fillGap(totalIds.size(), lastInd);
            }
        }
    }

    /**
     * Maps an old row index to the new index of the id it showed, or -1 when the index is past the
     * old ids or that id is gone.
     */
    private int indexOfId(int currentId, List<String> totalIds, List<String> toDelete) {
        return currentId >= toDelete.size() ? -1 : totalIds.indexOf(toDelete.get(currentId));
    }

    /**
     * Appends regular entries from startIndex + 1 to totalCount - 1 unless already present; for
     * example, a total of 6 and a start of 3 add rows 4 and 5.
     */
    private void fillGap(int totalCount, int startIndex){
        if (totalCount-1 > startIndex && startIndex != -1) {
            for (int i = startIndex + 1; i < totalCount; i++) {
                ViewPosition newPos = new ViewPosition(i, 0);
                if (!positions.contains(newPos)) {
                    positions.add(newPos);
                }
            }
        }
    }

    /**
     * totalIds ends up as the kept old ids plus the new ones, sorted by idComparator, while
     * previousIds is left holding only the dropped ids.
     */
    private void mergeIds(List<String> totalIds, List<String> ids) {
        for (int i=0; i<ids.size(); i++) {
            if (!previousIds.contains(ids.get(i))) {
                totalIds.add(ids.get(i));
            }
        }
        totalIds.addAll(previousIds);
        Collections.sort(totalIds, getIdComparator());
        previousIds.removeAll(ids);
        totalIds.removeAll(previousIds);
    }

    private void removeUnresolved() {
        List<ViewPosition> deleteList = new ArrayList<ViewPosition>();
        for (int i=0; i<positions.size(); i++) {
            ViewPosition indexPosition = positions.get(i);
            if (indexPosition.getPosition() == -1 && indexPosition.getType() == 0) {
                deleteList.add(indexPosition);
            }
        }
        positions.removeAll(deleteList);
    }

    private boolean hasRegularPositions() {
        for (ViewPosition viewPosition : positions) {
            if (viewPosition.getType() == 0) {
                return true;
            }
        }
        return false;
    }

    void setIds(List<String> ids){
        applyIds(ids);
    }

    /**
     * Counts injection entries among the first index entries; index must not exceed the list size.
     */
    private int countInjectionsBefore(int index){
        int count=0;
        for (int i=index-1; i>=0; i--) {
            count += positions.get(i).getType() == 1 ? 1 : 0;
        }
        return count;
    }

    int getPositionCount(){
        return positions.size();
    }

    int getInjectionLimit(){
        return injectionLimit;
    }

    private void removeInjection(final int position) {
        int injectionPosition = findInjectionIndex(position);
        positions.remove(injectionPosition);
    }

    /**
     * Scans the whole list and keeps the last match, returning -1 when the injection number is
     * absent.
     */
    private int findInjectionIndex(int position){
        int injectionPosition = -1;
        for (int i=0; i<positions.size(); i++) {
            final ViewPosition viewPosition = positions.get(i);
            if (viewPosition.getType() == 1 && viewPosition.getPosition() == position) {
                injectionPosition = i;
            }
        }
        return injectionPosition;
    }

    void removeInjections(int ... positionsToRemove) {
        for (int positionsToRemove1 : positionsToRemove) {
            removeInjection(positionsToRemove1);
        }
    }

    // view types of injected items are offset by 100000
    boolean isAdPosition(RawIndex index) {
        int position = index.getIndex() - 100000;
        return position == 1 || position == 2 || position == 3 || position == 4;
    }

    boolean isInjected(AdapterIndex adapterPosition) {
        int index = adapterPosition.getIndex();
        return hasAdSettings() && !positions.isEmpty() && isInjectionAt(index);
    }

    /**
     * Looks prefetchDistance rows ahead, so a distance of 3 at row 5 checks row 8; returns false
     * past the end or without settings.
     */
    boolean isNextInjected(AdapterIndex adapterPosition) {
        if (hasAdSettings()) {
            int i = adapterPosition.getIndex() + getAdSettings().getPrefetchDistance();
            if (i < positions.size()) {
                return isInjected(new AdapterIndex(i));
            } else {
                return false;
            }
        } else
            return false;
    }

    int getPositionAt(int index) {
        return positions.get(index).getPosition();
    }

    int getPrefetchedPosition(int adapterPosition) {
        return positions.get(getAdSettings().getPrefetchDistance() + adapterPosition).getPosition();
    }

    int toAdapterPosition(int index) {
        if (hasAdSettings()) {
            return positions.get(index).getPosition();
        } else {
            return index;
        }
    }

    private boolean isInjectionAt(int index) {
        return positions.get(index).getType() == 1;
    }

    private AdvertisingSettings getAdSettings() {
        return adSettings;
    }

    private boolean hasAdSettings() {
        return getAdSettings()!= null;
    }

    private int getTotalCount() {
        return itemCount;
    }

    int getCurrentPosition(){
        return currentPosition;
    }

    void reset() {
        positions.clear();
        injectionLimit = 0;
    }

    /**
     * Runs only with settings. Below letterInjectionMin the limit is 0, below the first-position
     * setting it is 1, and otherwise it allows one injection per interval before the current
     * length, capped at itemCount once the length reaches the last possible slot. For example,
     * first 3, interval 5 and itemCount 4 give (12-1-3)/5+1 = 2 for length 12, and 4 for any
     * length of 18 or more.
     */
    public void updateInjectionLimit() {
        if (hasAdSettings()) {
            if (getCurrentPosition() < getLetterInjectionMin()) {
                injectionLimit = 0;
            } else {
                final int firstInjectionPosition = getFirstInjectionPosition();
                final int injectionInterval = getInjectionInterval();
                if (getCurrentPosition() < adSettings.getFirstPosition()) {
                    injectionLimit = 1;
                } else {
                    final int biggestInjectionPosition = (getTotalCount()-1) * injectionInterval + firstInjectionPosition;
                    if (getCurrentPosition() < biggestInjectionPosition) {
                        injectionLimit = (getCurrentPosition() - 1-firstInjectionPosition)/injectionInterval + 1;
                    } else {
                        injectionLimit = itemCount;
                    }
                }
            }
        }
    }

    /**
     * A non-empty list shorter than the first-position setting gets its injection at its own
     * length, right after its last row; for example, length 2 with a setting of 3 gives 2.
     */
    int getFirstInjectionPosition() {
        return getCurrentPosition() < getAdSettings().getFirstPosition() && getCurrentPosition() != 0 ?
                getCurrentPosition() : getAdSettings().getFirstPosition();
    }

    private int getLetterInjectionMin(){
        return letterInjectionMin;
    }

    private int getInjectionInterval(){
        return getAdSettings().getInterval();
    }

    private int positionForInjection(int k){
        return k == 0 ? getFirstInjectionPosition() : getFirstInjectionPosition()+getInjectionInterval()*k;
    }

    @Override
    public int getViewType(List<RecyclerView.Adapter<? extends AdapterItem>> adapters, int position) {
        ViewPosition itemPosition = getPosition(adapters, position);
        boolean isAd = isInjected(new AdapterIndex(position));
        return (isAd ? 100000 : 0) + adapters.get(itemPosition.getType()).getItemViewType(itemPosition.getPosition());
    }

    @Override
    public ViewPosition getPosition(List<RecyclerView.Adapter<? extends AdapterItem>> adapters, int position) {
        boolean isAd = isInjected(new AdapterIndex(position));
        int resPosition = resolvePosition(position, isAd);
        return new ViewPosition(resPosition, boolToInt(isAd));
    }

    @Override
    public SectionPosition getSectionPosition(List<RecyclerView.Adapter<? extends AdapterItem>> adapters, int position) {
        boolean isAt = isAdPosition(new RawIndex(position));
        int basePosition = isAt ? 100000 : 0;
        return new SectionPosition(position - basePosition, boolToInt(isAt));
    }

    private int resolvePosition(int position, boolean isAd) {
        if (isAd) {
            return getPositionAt(position);
        } else {
            return toAdapterPosition(position);
        }
    }

    private int boolToInt(boolean isAd) {
        return isAd ? 1 : 0;
    }

    private static abstract class PositionKey {
        private final int value;

        public PositionKey(int value) {
            this.value = value;
        }

        protected int getValue() {
            return value;
        }
    }

    public static class AdapterIndex extends PositionKey {

        public AdapterIndex(int value) {
            super(value);
        }

        public int getIndex() {
            return getValue();
        }
    }

    public int getInjectionIndex(int position) {
        return findInjectionIndex(position);
    }

    public static class RawIndex extends PositionKey {

        public RawIndex(int value) {
            super(value);
        }

        public int getIndex() {
            return getValue();
        }
    }

    /**
     * Reverse natural string order, so ids sort descending as text; for example, 9 comes before 10
     * and b before a.
     */
    private Comparator<String> idComparator = new Comparator<String>(){

        @Override
        public int compare(String lhs, String rhs) {
            return compareIds(lhs, rhs);
        }

        public int compareIds(String lhs, String rhs) {
            return rhs.compareTo(lhs);
        }
    };
}
