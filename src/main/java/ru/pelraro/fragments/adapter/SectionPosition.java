/*
 * An immutable pair returned by a PositionProvider's getSectionPosition.
 */
package ru.pelraro.fragments.adapter;

/**
 * A view type of a combined list taken apart: the section, the index of the adapter that creates
 * the view, and the view type within that adapter.
 */
public class SectionPosition {

    private final int position;
    private final int section;

    /**
     * Position comes first and section second; swapping them would pick the wrong adapter.
     */
    public SectionPosition(int position, int section) {
        this.position = position;
        this.section = section;
    }

    public int getPosition() {
        return position;
    }

    public int getSection() {
        return section;
    }
}
