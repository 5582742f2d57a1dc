/*
 * Maps a position in a combined list onto its source adapters: which adapter and index, a section
 * position, and the view type.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public interface PositionProvider {

    ViewPosition getPosition(List<RecyclerView.Adapter<? extends AdapterItem>> list, int position);

    SectionPosition getSectionPosition(List<RecyclerView.Adapter<? extends AdapterItem>> list, int position);

    int getViewType(List<RecyclerView.Adapter<? extends AdapterItem>> list, int position);
}
