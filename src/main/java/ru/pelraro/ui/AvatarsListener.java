/*
 * A single callback handing the tutorial's AvatarsParams to whoever shows it.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * Shows the tutorial that points at the avatars of the mails list.
 */
public interface AvatarsListener {

    void showAvatars(EditModeTutorialView.AvatarsParams params);
}
