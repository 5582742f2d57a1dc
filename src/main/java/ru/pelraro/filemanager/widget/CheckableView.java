/*
 * A CheckableImageView with no added behaviour, only the two constructors needed to create it in
 * code and from layout XML.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.CheckableImageView;

/**
 * The check mark of a gallery item.
 */
public class CheckableView extends CheckableImageView {

	public CheckableView(Context context) {
		super(context);
	}

	public CheckableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
