/*
 * Re-exports the divider height dimension id from R in this package.
 */
package ru.filemanager.res;

import ru.app.R;

public final class Dimens {

    public static final int divider_height = R.dimen.divider_height;

    private Dimens() {
    }
}
