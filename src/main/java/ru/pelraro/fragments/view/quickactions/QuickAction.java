/*
 * Makes the actions view that QuickActionView pins to a row's end edge.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.View;

/**
 * The actions a list row offers when swiped open.
 */
public interface QuickAction {

    View createView(Context context);
}
