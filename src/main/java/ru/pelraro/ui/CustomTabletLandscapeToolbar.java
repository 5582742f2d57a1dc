/*
 * Each setter stores one input and calls update(), which recomputes the title's and the navigation
 * icon's alpha from all three, so the order of calls does not matter.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The toolbar over the mails list that fades as the folders page slides over the list
 * (progress 1 is fully shown, 0 hidden) and collapses while text of a mail is being selected.
 * Until it is fully visible its navigation icon is dimmed.
 */
public class CustomTabletLandscapeToolbar extends CustomToolbar {

    private float progress = 1f;
    private boolean fullyVisible = true;
    private boolean expanded = true;

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        update();
    }

    public void setFullyVisible(boolean fullyVisible) {
        this.fullyVisible = fullyVisible;
        update();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        update();
    }

    private void update() {
        View title = getTitleView();
        // There is no title view until a title is set; the alpha then takes effect only at the
        // next update.
        if (title != null) {
            // When collapsed, the title is hidden whatever the progress; when expanded, progress
            // is the alpha itself, so 0.4 gives a 40% opaque title.
            title.setAlpha(expanded ? progress : 0f);
        }
        Drawable icon = getNavigationIcon();
        if (icon != null) {
            // Drawable alpha runs from 0 to 255: full when expanded and fully visible, 128 (half)
            // otherwise.
            icon.setAlpha(expanded && fullyVisible ? 255 : 128);
        }
    }
}
