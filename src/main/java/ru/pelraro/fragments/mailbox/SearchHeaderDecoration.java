/*
 * Draws a status header, an icon and a message, above the first item of a RecyclerView and, if
 * enabled, an empty-state view when the layout manager has no children. Neither view joins the
 * view hierarchy: each is inflated once, measured and laid out to the parent's width, and painted
 * onto the canvas in onDraw. getItemOffsets reserves space above position 0 equal to the header
 * height so the painted header does not cover that item. The show and hide methods only change
 * fields, so a change appears on the RecyclerView's next draw.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

public class SearchHeaderDecoration extends RecyclerView.ItemDecoration {

	private int iconRes = R.drawable.ic_search_no_connection;
	private int messageRes = R.string.offline_search_no_connection;
	private View headerView;
	private View emptyView;
	private int headerOffset;
	private boolean showHeader;
	private boolean showEmpty;

	public SearchHeaderDecoration() {
	}

	public void setHeaderOffset(int headerOffset) {
		this.headerOffset = headerOffset;

	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		int position = parent.getChildViewHolder(view).getPosition();

		if (showHeader) {
			if (position == 0) {
				// Space is reserved only while the header is shown and only above adapter position
				// 0.
				outRect.top = getHeaderView(parent).getHeight();
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);

		// Example: parent height 1000, offset 0, header 200 and empty view 300 give bottom 1200,
		// so the empty view is drawn at (1200 - 300) / 2 = 450.
		int bottom = parent.getHeight() + headerOffset;
		if (showHeader) {
			View headerView = getHeaderView(parent);
			bottom += headerView.getHeight();
			drawHeader(c, parent, headerView);
		}
		if (showEmpty && parent.getLayoutManager().getChildCount() <= 0) {
			View emptyView = getEmptyView(parent);
			int h = (bottom - emptyView.getHeight()) / 2;
			drawView(c, emptyView, h);
		}
	}

	private void drawHeader(Canvas c, RecyclerView parent, View headerView) {
		if (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			// The header is drawn just above the first child only when that child is position 0,
			// so it scrolls away with it; with no children it sits at headerOffset.
			if (parent.getChildViewHolder(child).getPosition() == 0) {
				drawView(c, headerView, child.getTop() - headerView.getHeight());
			}
		} else {
			drawView(c, headerView, headerOffset);
		}
	}

	private void drawView(Canvas c, View view, int top) {
		c.save();
		c.translate(0, top);
		view.draw(c);
		c.restore();
	}

	private View getHeaderView(RecyclerView parent) {
		if (headerView == null) {
			headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_header, parent, false);
		}

		// Measured on every call at the parent's exact width, with height left to the content, so
		// width changes and new text are picked up.
		headerView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));

		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

		((ImageView) headerView.findViewById(R.id.image)).setImageResource(iconRes);
		((TextView) headerView.findViewById(R.id.message)).setText(buildMessage(parent.getContext()));

		return headerView;
	}

	private View getEmptyView(RecyclerView parent) {
		if (emptyView == null) {
			emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_empty_view, parent, false);
		}

		emptyView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));

		emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());

		return emptyView;
	}

	private Spannable buildMessage(Context context) {
		String message = context.getString(messageRes);
        Spannable spannable = new SpannableString(message + " " + context.getString(R.string.offline_search_result));
		// Only the message part is colored; the appended result text keeps the view's own color.
		spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_primary_inverse_normal)), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	public void setShowEmpty(boolean showEmpty) {
		this.showEmpty = showEmpty;
	}

	public void hideHeader() {
		showHeader = false;
	}

	public void showLoadingState() {
		showState(R.drawable.ic_search_result_loading, R.string.offline_search_searching);
	}

	public void showNoConnection() {
		showState(R.drawable.ic_search_no_connection, R.string.offline_search_no_connection);
	}

    public void showConnectionError() {
        showState(R.drawable.ic_search_connection_error, R.string.offline_search_connection_error);
    }

    private void showState(int iconRes, int messageRes) {
		showHeader = true;
		this.iconRes = iconRes;
		this.messageRes = messageRes;
	}

}
