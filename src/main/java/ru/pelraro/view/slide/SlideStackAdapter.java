/*
 * FragmentPagerAdapter base for SlideStackView pages. It keeps the fragment manager so that
 * finishUpdate can skip committing the pending transaction once the manager is destroyed.
 */
package ru.pelraro.view.slide;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The fragments shown as the pages of a SlideStackView. Once the fragment manager is destroyed (the
 * view let go of the adapter after its activity's onDestroy), an update has nothing left to change.
 */
public abstract class SlideStackAdapter extends FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;

    public SlideStackAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // super.finishUpdate commits the pending fragment transaction; it is skipped on a
        // destroyed manager, where a commit fails.
        if (!mFragmentManager.isDestroyed()) {
            super.finishUpdate(container);
        }
    }
}
