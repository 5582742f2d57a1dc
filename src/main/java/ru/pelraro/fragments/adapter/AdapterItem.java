/*
 * Declares two setters that CompositeAdapter's inner adapters must accept on their holders. There
 * are no getters, so each holder stores the value itself.
 */
package ru.pelraro.fragments.adapter;

/**
 * A row holder of an adapter that CompositeAdapter and QuickActionAdapter combine. On every bind
 * the holder is given the index of its row in its own adapter; a holder keeps the one it reads
 * back (the mail rows as position, the banner rows as view type).
 */
public interface AdapterItem {

    void setPosition(int position);

    void setViewType(int viewType);
}
