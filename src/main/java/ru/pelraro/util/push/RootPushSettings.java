/*
 * Whole-account push settings. The constructor passes on only enabled, login and regId, the last
 * as the token.
 */
package ru.pelraro.util.push;

import android.content.Context;

/**
 * The settings of a whole account (not of one of its folders).
 */
public class RootPushSettings extends PushSettings {

    public RootPushSettings(Context context, boolean enabled, String login, String regId) {
        super(login, enabled, regId);
    }
}
