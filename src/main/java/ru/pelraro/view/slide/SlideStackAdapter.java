package ru.pelraro.view.slide;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The fragments shown as the pages of a SlideStackView.
 */
public abstract class SlideStackAdapter extends FragmentPagerAdapter {

    public SlideStackAdapter(FragmentManager fm) {
        super(fm);
    }
}
