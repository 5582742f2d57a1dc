/*
 * Keeps the default add, remove and move animations. With change animations off, a changed row is
 * rebound in its own holder.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates attachments and mails coming and going; a row that only changes (a thumbnail that
 * has loaded) is redrawn in place, without a cross-fade.
 */
public class AttachItemAnimator extends DefaultItemAnimator {

    public AttachItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
