/*
 * Converter without injections: every applyIds call rebuilds positions as one regular entry per
 * id, in order, even when nothing changed.
 */
package ru.pelraro.fragments.adapter;

import java.util.List;

public class SimplePositionsConverter extends MailsListPositionsConverter {

    @Override
    protected void applyIds(List<String> ids) {
        getPositions().clear();
        for (int i=0; i<ids.size(); i++){
            ViewPosition position = new ViewPosition(i, 0);
            getPositions().add(position);
        }
    }
}
