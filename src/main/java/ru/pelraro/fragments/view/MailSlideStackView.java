/*
 * A SlideStackView that adds only the XML constructor; MailPagerAdapter reads its width to size
 * the folders page.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.view.slide.SlideStackView;

/**
 * The slide stack of the main screen: the mails list, then the folders page over it.
 */
public class MailSlideStackView extends SlideStackView {

    public MailSlideStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
