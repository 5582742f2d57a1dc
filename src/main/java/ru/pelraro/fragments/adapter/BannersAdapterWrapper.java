/*
 * Composite adapter that mixes banner rows into another list. A MailsListPositionsConverter
 * decides where injected rows go and how adapter positions map. The first adapter given to the
 * constructor is the main list: it decides whether ids are stable, and while it is empty the
 * composite reports no rows. Ad settings, ids and removals pass straight to the converter, so
 * callers steer placement through this class.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "BannersAdapterWrapper")
public class BannersAdapterWrapper extends CompositeAdapter {

    private static final Log LOG = Log.getLog(BannersAdapterWrapper.class);

    @Override
    protected PositionProvider createPrimaryItems() {
        return getAdItems();
    }

    @Override
    protected PositionProvider createSecondaryItems() {
        return newAdItems();
    }

    public BannersAdapterWrapper(RecyclerView.Adapter<? extends AdapterItem>... adapters) {
        super(adapters);
        // Read once, at construction; a later change on the first adapter is not followed.
        super.setHasStableIds(getFirstAdapter().hasStableIds());
    }

    public void setAdSettings(AdvertisingSettings adSettings, int mailBoxId, List<Integer> threadIds) {
        getAdItems().init(adSettings, mailBoxId, threadIds);
    }

    public void removeAt(int position) {
        markRemoved(position);
        // Each removal also lowers the injection limit by one. Example: a limit of 3 becomes 2
        // after one removal.
        getAdItems().setInjectionLimit(getAdItems().getInjectionLimit() - 1);
    }

    public void setIds(List<String> values) {
        getAdItems().setIds(values);
    }

    protected MailsListPositionsConverter getAdItems() {
        return (MailsListPositionsConverter) super.createPrimaryItems();
    }

    protected MailsListPositionsConverter newAdItems() {
        return new MailsListPositionsConverter();
    }

    public void markRemoved(int position) {
        getAdItems().removeInjections(new int[]{position});
    }

    public int getCountAt(int positionStart) {
        return getAdItems().getPositionAt(positionStart);
    }

    public int getIndexAt(int positionStart) {
        return getAdItems().getPrefetchedPosition(positionStart);
    }

    public boolean addItem(int positionStart) {
        return getAdItems().isInjected(new MailsListPositionsConverter.AdapterIndex(positionStart));
    }

    public boolean deleteItem(int positionStart) {
        return getAdItems().isNextInjected(new MailsListPositionsConverter.AdapterIndex(positionStart));
    }

    public int getFlagsAt(int position) {
        return getAdItems().getInjectionIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // Long.MIN_VALUE is returned for the slot just past the last row, and for every position
        // while the main list is empty, instead of asking the composite.
        return position == getItemCount() || getFirstAdapter().getItemCount() == 0 ?
                Long.MIN_VALUE
                : super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // Example: a main list with no items gives 0 even if the converter holds ad positions.
        return getFirstAdapter().getItemCount() > 0 ?
                getAdItems().getPositionCount()
                : 0;
    }

    public RecyclerView.Adapter<? extends AdapterItem> getFirstAdapter() {
        return (RecyclerView.Adapter) getAdapters().get(0);
    }

    public RecyclerView.Adapter<? extends AdapterItem> getSecondAdapter() {
        return (RecyclerView.Adapter) getAdapters().get(1);
    }
}
