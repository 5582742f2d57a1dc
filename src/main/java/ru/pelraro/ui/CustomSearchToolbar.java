/*
 * Wraps a search field and close button looked up after inflation. setCounterView and
 * setCloseListener must be called before the animations that read them. The open animation shows
 * the counter icon, fades the field from 0 to 1, then clears the title and restores the search
 * icon. The close animation fades the field to 0 and leaves its end to the close listener.
 */
package ru.pelraro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.my.mail.R;

/**
 * The toolbar of the search screen: the search field and a close button. Opened from the mails
 * list with the open animation, it first shows that list's title and counter icon and then fades
 * the field in; closing fades the field out back to them and then tells the close listener.
 */
public class CustomSearchToolbar extends CustomToolbar {

    private AutoCompleteTextView searchField;
    private View closeButton;
    private Drawable counterView;
    private Animator.AnimatorListener closeListener;

    public CustomSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views exist only after inflation, so getSearchField returns null before this and
        // setCloseClickListener must not be called earlier.
        searchField = (AutoCompleteTextView) findViewById(R.id.search_field);
        closeButton = findViewById(R.id.search_close);
    }

    public AutoCompleteTextView getSearchField() {
        return searchField;
    }

    /**
     * True while mails are selected: the field gives way to the title (the count selected), and the
     * close button then clears the selection.
     */
    public void setSelectionMode(boolean selecting) {
        // GONE also frees the field's space for the title.
        searchField.setVisibility(selecting ? GONE : VISIBLE);
        if (!selecting) {
            // Clearing the title when selection ends removes the count.
            setTitle(null);
        }
    }

    public void setCounterView(Drawable counterView) {
        this.counterView = counterView;
    }

    public void setCloseListener(Animator.AnimatorListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setOpenAnimation(boolean animate) {
        if (!animate) {
            return;
        }
        // Kept so the end of the fade can put the search icon back after the counter has stood in
        // for it.
        final Drawable searchIcon = getNavigationIcon();
        setNavigationIcon(counterView);
        searchField.setAlpha(0);
        // The view's property animator keeps one listener; this one replaces any earlier one, and
        // startCloseAnimation later replaces it with closeListener.
        searchField.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTitle(null);
                setNavigationIcon(searchIcon);
            }
        }).start();
    }

    /**
     * With the open animation, the counter icon comes back as the field fades out.
     */
    public void startCloseAnimation(boolean useOpenAnimation) {
        if (useOpenAnimation) {
            setNavigationIcon(counterView);
        }
        // If no close listener was set, the fade runs and nothing is told of its end.
        searchField.animate().alpha(0).setListener(closeListener).start();
    }
}
