/*
 * LetterView for an address line being edited. It adds only a constructor and the
 * OnFocusDownListener callback type; all measuring and layout come from LetterView.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An address line being written, whose addresses can be added and removed.
 */
public class EditableLetterView extends LetterView {

    public EditableLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told when the focus should leave the line for the next field.
     */
    public interface OnFocusDownListener {

        void onFocusDown(View v);
    }
}
