/*
 * Declares one method that exposes the inner adapter; CompositeAdapter answers with its first
 * adapter.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter that shows the rows of another one, the wrapped adapter.
 */
public interface AdapterWrapper {

    RecyclerView.Adapter getWrappedAdapter();
}
