/*
 * An immutable pair of an icon resource and the click listener run when that button is pressed.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

/**
 * One button of a row's quick actions: its icon and what a click on it does.
 */
public class ActionItem {

    private final int iconRes;
    private final View.OnClickListener action;

    /**
     * The listener is kept as given, null included.
     */
    public ActionItem(int iconRes, View.OnClickListener action) {
        this.iconRes = iconRes;
        this.action = action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public View.OnClickListener getAction() {
        return action;
    }
}
