/*
 * Wraps each item view the subclass creates in a QuickActionView row and tracks the one open row
 * by position and by view. Rows open when a QuickActionView fling calls openQuickActions. Binding
 * adds or removes the actions so that recycled rows match openPosition, and the shared
 * ActionProvider closes them once an action is performed.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.ActionProvider;

/**
 * Adapter whose rows are QuickActionViews around the item views it creates. At most one row has
 * its quick actions open; any action run closes them.
 */
public abstract class QuickActionAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * -1 means no row is open.
     */
    private int openPosition = -1;
    /**
     * The row view showing the actions, or null when that row is off screen or was rebound to
     * another position.
     */
    private QuickActionView openView;

    private final ActionProvider quickActionListener = new ActionProvider() {
        @Override
        public void onActionPerformed() {
            resetQuickActions();
        }
    };

    public QuickActionAdapter(Context context) {
        this.context = context;
    }

    public abstract View createItemView(ViewGroup parent, int viewType);

    /**
     * Must return a QuickActionViewHolder over parent, since binding casts to it and reads
     * holder.itemView as the row.
     */
    public abstract RecyclerView.ViewHolder createQuickActionHolder(QuickActionView parent, int viewType);

    public abstract QuickAction createQuickActions(int position, ActionProvider provider);

    public abstract Object getItem(int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        QuickActionView row = new QuickActionView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The item view becomes the row's first child, which QuickActionViewHolder.v takes.
        row.addView(createItemView(parent, viewType));
        return createQuickActionHolder(row, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        QuickActionViewHolder item = (QuickActionViewHolder) holder;
        item.setPosition(position);
        item.setViewType(position);
        QuickActionView row = (QuickActionView) holder.itemView;
        row.bind(this, position);
        if (position == openPosition) {
            openView = row;
            row.showActions(createQuickActions(position, quickActionListener));
        } else {
            // Rows are recycled, so a row that showed the actions for another position must drop
            // them and stop being openView.
            if (row == openView) {
                openView = null;
            }
            row.hideActions();
        }
    }

    void openQuickActions(QuickActionView row, int position) {
        // Closing first keeps at most one row open.
        resetQuickActions();
        openPosition = position;
        openView = row;
        row.showActions(createQuickActions(position, quickActionListener));
    }

    /**
     * Closes the open quick actions, if any.
     */
    public void resetQuickActions() {
        // Cleared even when no open row is visible, so an open row that scrolled away comes back
        // closed.
        openPosition = -1;
        if (openView != null) {
            openView.hideActions();
            openView = null;
        }
    }

    protected ActionProvider getQuickActionListener() {
        return quickActionListener;
    }

    /**
     * A row holder; v is the item view inside the row.
     */
    public static class QuickActionViewHolder extends RecyclerView.ViewHolder {

        public final View v;

        public QuickActionViewHolder(ViewGroup parent) {
            super(parent);
            v = parent.getChildAt(0);
        }

        public void setPosition(int position) {
        }

        public void setViewType(int viewType) {
        }
    }
}
