/*
 * Base RecyclerView adapter for a list of attachment items. It inflates the shared attach_item
 * layout for every row and lets a subclass wrap the inflated view in its own holder type. It then
 * hands each holder and its item to an AttachItemBinder for filling. The raw RecyclerView
 * callbacks only cast and forward to createHolder and bindHolder, which subclasses can override.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.W, logTag = "AccountsAdapter")
public abstract class AttachItemsAdapter<T extends AttachInformation, H extends AttachItemBinder.AttachItemHolder> extends RecyclerView.Adapter {

    private final Log LOG = Log.getLog(AttachItemsAdapter.class);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast holds only while every holder comes from createHolder, which returns
        // the subclass's H.
        bindHolder((H) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list is kept by reference, not copied, so later edits to it show only after a notify
     * call such as the one in setItems.
     */
    public AttachItemsAdapter(Context context, List<T> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        binderHelper = new AttachItemBinder(context);
    }

    public H createHolder(ViewGroup parent, int viewType) {
        return createViewHolder(inflateItem(inflater, parent));
    }

    protected ViewGroup inflateItem(LayoutInflater inflater, ViewGroup parent) {
        return (ViewGroup) inflater.inflate(R.layout.attach_item, parent, false);
    }

    public void bindHolder(H holder, int position) {
        binderHelper.bindItem(holder, items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it follows the row rather than the attachment in it.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> attaches) {
        this.items = attaches;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    protected abstract H createViewHolder(View parent);

    protected final LayoutInflater inflater;

    private final AttachItemBinder binderHelper;

    private List<T> items;
}
