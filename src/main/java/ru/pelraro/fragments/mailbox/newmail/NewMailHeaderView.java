/*
 * Switches the address lines by view id. The ids are set first, then initViews wires the combined
 * line and applies the stored state, and setCcBccVisible decides which lines show. The flag is
 * kept so that initViews can apply it.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The address lines of a new mail. Until the copies are wanted, one "Cc/Bcc" line stands for the
 * copy and blind copy lines; once it gets the focus, or they are shown, the two lines and the
 * divider between them take its place.
 */
public class NewMailHeaderView extends LinearLayout {

	/**
	 * Ids of child views, set from outside before initViews; all of them must be set.
	 */
	private int toViewId;

	private int copyViewId;

	private int blindCopyViewId;

	private int copyBlindCopyViewId;

	private int dividerViewId;

	/**
	 * Whether the copy lines are shown; false until set.
	 */
	private boolean ccBccVisible;

	public NewMailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setToViewId(int id) {
		toViewId = id;
	}

	public void setCopyViewId(int id) {
		copyViewId = id;
	}

	public void setBlindCopyViewId(int id) {
		blindCopyViewId = id;
	}

	public void setCopyBlindCopyViewId(int id) {
		copyBlindCopyViewId = id;
	}

	public void setDividerViewId(int id) {
		dividerViewId = id;
	}

	/**
	 * Called once the ids are set: the "Cc/Bcc" line opens the copy lines when focused.
	 */
	public void initViews() {
		((CompoundLetterView) findViewById(copyBlindCopyViewId)).setInputFocusListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Shows the two copy lines and hides this combined one.
					setCcBccVisible(true);
					// The focus then moves to the copy line, so the user writes there and not in
					// the hidden line.
					findViewById(copyViewId).requestFocus();
				}
			}
		});
		// Applies the current flag, which leaves the copy lines hidden until something opens them.
		setCcBccVisible(ccBccVisible);
	}

	public boolean isCcBccVisible() {
		return ccBccVisible;
	}

	public void setCcBccVisible(boolean visible) {
		ccBccVisible = visible;
		// The "to" line shows whatever the flag is.
		findViewById(toViewId).setVisibility(VISIBLE);
		findViewById(copyViewId).setVisibility(visible ? VISIBLE : GONE);
		findViewById(dividerViewId).setVisibility(visible ? VISIBLE : GONE);
		findViewById(blindCopyViewId).setVisibility(visible ? VISIBLE : GONE);
		// The combined line shows exactly when the two copy lines do not.
		findViewById(copyBlindCopyViewId).setVisibility(visible ? GONE : VISIBLE);
	}
}
