/*
 * Builds a new horizontal bar of image buttons, one per ActionItem, on the quick-actions
 * background color each time createView is called. Each click runs the item's own listener with
 * the button as its view, then notifies the provider if there is one.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import ru.pelraro.fragments.view.quickactions.QuickAction;

/**
 * Quick actions as a row of icon buttons, in the order of the list. After a button's action has
 * run, the provider is told.
 */
public class ItemAction implements QuickAction {

    /**
     * Held by reference, so a bar reflects the list as it was when that bar was created.
     */
    private final List<ActionItem> items;
    private final ActionProvider provider;

    public ItemAction(List<ActionItem> items, ActionProvider provider) {
        this.items = items;
        this.provider = provider;
    }

    @Override
    public View createView(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(context.getResources().getColor(com.my.mail.R.color.quick_actions_bg));
        for (final ActionItem item : items) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(item.getIconRes());
            // Resource 0 removes the button background, leaving only the icon.
            button.setBackgroundResource(0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getAction().onClick(v);
                    // A null provider is allowed; the action still runs and nothing is notified.
                    if (provider != null) {
                        provider.onActionPerformed();
                    }
                }
            });
            // Buttons take the width of their icon and the full height of the bar.
            bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return bar;
    }
}
