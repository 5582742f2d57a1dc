/*
 * ViewPager with a narrower page API. The adapter must be a SlideStackAdapter, page events go to a
 * PageListener, and paging moves the current item by one either way.
 */
package ru.pelraro.view.slide;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pages that slide over one another, such as the folders and the mails lists; one page is current
 * and the neighbours are reached by a swipe or by moving to the next or previous page.
 */
public class SlideStackView extends ViewPager {

    public SlideStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerAdapter(SlideStackAdapter adapter) {
        setAdapter(adapter);
    }

    public void setPageListener(final PageListener listener) {
        // Each call adds another listener and earlier ones stay, so calling it twice reports every
        // event twice; scroll state changes are not passed on.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }
        });
    }

    public int getCurrentPage() {
        return getCurrentItem();
    }

    public void moveToNextPage(boolean animate) {
        // ViewPager clamps the index to the adapter's range, so on the last page this stays put.
        setCurrentItem(getCurrentItem() + 1, animate);
    }

    public void moveToPreviousPage(boolean animate) {
        // Likewise, on page 0 this stays on page 0.
        setCurrentItem(getCurrentItem() - 1, animate);
    }

    public interface PageListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }
}
