/*
 * A bare View for the tutorial layout, together with the value types that describe the avatar
 * positions passed to EditModeTutorial.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.io.Serializable;

/**
 * The tutorial over the mails list that shows where to tap the avatars to select mails.
 */
public class EditModeTutorialView extends View {

    public EditModeTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Which avatar size the list uses; an enum serializes by name.
     */
    public enum AvatarsSize {
        SMALL, LARGE
    }

    /**
     * Where two avatars of the list are, relative to the list, and how large avatars are.
     */
    public static class AvatarsParams implements Serializable {

        public final int leftX;
        public final int leftY;
        public final int rightX;
        public final int rightY;
        public final AvatarsSize size;

        /**
         * Copies the points' coordinates into final ints, so the object is a plain Serializable
         * value for an intent extra. A null point throws NullPointerException.
         */
        public AvatarsParams(Point left, Point right, AvatarsSize size) {
            leftX = left.x;
            leftY = left.y;
            rightX = right.x;
            rightY = right.y;
            this.size = size;
        }
    }
}
