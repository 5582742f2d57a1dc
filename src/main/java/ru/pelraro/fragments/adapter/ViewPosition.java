/*
 * Pairs a row index with the index of the adapter that owns it. The position can be changed after
 * construction, while the type is fixed. Two instances are equal when both numbers match.
 */
package ru.pelraro.fragments.adapter;

/**
 * A row of a combined list: its position within one adapter and the type, the index of that
 * adapter (0 for the regular items, 1 for the injected ones).
 */
public class ViewPosition {

    private int position;
    private final int type;

    public ViewPosition(int position, int type) {
        this.position = position;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewPosition && ((ViewPosition) o).position == position && ((ViewPosition) o).type == type;
    }

    @Override
    public int hashCode() {
        // Position 3 of type 1 hashes to 31*3+1 = 94, and so does position 2 of type 32, but
        // equals still tells them apart.
        return 31 * position + type;
    }
}
