/*
 * Mutable holder of a label's text and count; toString returns the text, so list widgets that call
 * toString show it.
 */
package ru.pelraro.fragments.mailbox;

public class LabelItem {

	private String mText;

	private int mCount;

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int mCount) {
		this.mCount = mCount;
	}

	@Override
	public String toString() {
		return mText;
	}

}
