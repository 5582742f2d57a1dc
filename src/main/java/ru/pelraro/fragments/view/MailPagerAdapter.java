/*
 * A fixed two-page adapter over SlideStackAdapter that keeps its own map from position to fragment
 * alongside what the base class instantiates.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.MailsPage;
import ru.pelraro.view.slide.SlideStackAdapter;

/**
 * The two pages of the main screen: 0 the mails list, 1 the folders page. On a screen wider than
 * slide_stack_landscape_width the folders page keeps that width and the list stays in sight
 * beside it. instantiateItem also serves the activity to reach a page, so a page made before the
 * pager has committed it is handed out again instead of being made twice.
 */
public class MailPagerAdapter extends SlideStackAdapter {

    private final Context mContext;
    private final MailSlideStackView mStackView;
    /**
     * The fragments handed out by instantiateItem, keyed by position.
     */
    private final SparseArray<Fragment> mPages = new SparseArray<Fragment>();

    public MailPagerAdapter(Context context, FragmentManager fm, MailSlideStackView stackView) {
        super(fm);
        mContext = context;
        mStackView = stackView;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the list; any other position is the folders page.
        return position == 0 ? new MailsFragment() : new MailsPage();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = mPages.get(position);
        // A detached fragment is no longer shown, so the base class is asked again and the map is
        // updated.
        if (page == null || page.isDetached()) {
            page = (Fragment) super.instantiateItem(container, position);
            mPages.put(position, page);
        }
        return page;
    }

    @Override
    public float getPageWidth(int position) {
        // This is zero before the stack view is laid out, which yields 1f and avoids dividing by
        // zero.
        int width = mStackView.getWidth();
        int pageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.slide_stack_landscape_width);
        // A width of 1280 and a pageWidth of 480 give 0.375 for the folders page; the list page is
        // always a full 1f.
        return position == 1 && width > pageWidth ? (float) pageWidth / width : 1f;
    }
}
