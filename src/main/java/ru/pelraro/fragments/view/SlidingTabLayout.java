/*
 * A horizontal scroll view holding one LinearLayout strip; setAdapter inflates the tabs into it
 * from the custom tab layout. A click goes to the adapter's selectTab, and the selection comes
 * back only through the page change listener handed to the adapter, which calls showSelected. The
 * strip draws the dividers and the indicator itself, reading the selected tab from the adapter at
 * draw time.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs from a TabAdapter, the selected one underlined. A tap on a tab selects it through
 * the adapter, and the adapter reports the selection back through the page change listener it is
 * given.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    /**
     * Both ids must be set through setCustomTabView before setAdapter, which uses them to inflate
     * each tab and find its text view.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private TabColorProvider colorProvider;
    private TabAdapter adapter;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to this view's width, so equally weighted tabs share
        // that width when they fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setTabColorizer(TabColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        tabStrip.invalidate();
    }

    public void setAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        // The old tabs are dropped, so calling this again rebuilds the row.
        tabStrip.removeAllViews();
        for (int i = 0; i < adapter.getTabCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tab.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field, so the click reaches whichever adapter is current.
                    SlidingTabLayout.this.adapter.selectTab(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        adapter.setPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelected(position);
            }
        });
        // Marks the adapter's current tab at once instead of waiting for the listener.
        showSelected(adapter.getSelectedTab());
    }

    private void showSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // A position outside the tabs, such as -1, selects none, and getChildAt returns null, so
        // nothing scrolls.
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
        tabStrip.invalidate();
    }

    public interface TabColorProvider {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public interface TabAdapter {

        int getTabCount();

        String getPageTitle(int position);

        void selectTab(int position);

        int getSelectedTab();

        void setPageChangeListener(ViewPager.OnPageChangeListener listener);
    }

    /**
     * The tabs, with the line under the selected one and the dividers between them.
     */
    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final float density;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
            density = getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (colorProvider == null || adapter == null) {
                return;
            }
            int height = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i > 0) {
                    paint.setColor(colorProvider.getDividerColor(i));
                    // Each divider is 1 dp wide at a tab's left edge, except the first tab's, and
                    // runs from a quarter to three quarters of the height: at density 2 and height
                    // 48 it is 2 px wide, from 12 to 36.
                    canvas.drawRect(tab.getLeft(), height / 4f, tab.getLeft() + density, height * 3 / 4f, paint);
                }
                if (i == adapter.getSelectedTab()) {
                    paint.setColor(colorProvider.getIndicatorColor(i));
                    // The indicator is 3 dp tall along the bottom of the selected tab: at density
                    // 2 and height 48 it runs from 42 to 48.
                    canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
                }
            }
        }
    }
}
