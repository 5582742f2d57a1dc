/*
 * Implemented by BaseBrowser. Lists call setSelected and then updateSelectionState, because a
 * change alone does not refresh the controls.
 */
package ru.pelraro.filemanager;

import android.view.View;

/**
 * The entries picked in a browser, kept by its activity while the user moves between folders,
 * and the select-all control that goes with them.
 */
public interface MediaSelection<T> {

	boolean isSelected(T item);

	void setSelected(T item, boolean selected);

	/**
	 * Shows the selection as it now is; called after every change.
	 */
	void updateSelectionState();

	void setSelectAllClickListener(View.OnClickListener listener);

	void setSelectAllAvailable(boolean available);
}
