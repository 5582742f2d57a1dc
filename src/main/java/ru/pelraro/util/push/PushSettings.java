/*
 * Immutable value of one account's push settings: login, enabled flag and push token. Subclasses
 * such as RootPushSettings build it through the package-private constructor, and toString prints
 * all three fields, the token included.
 */
package ru.pelraro.util.push;

/**
 * The push settings of one account as the push server is told them: whether new mail is pushed,
 * and to which token.
 */
public class PushSettings {

    private final String mLogin;
    private final boolean mEnabled;
    private final String mToken;

    PushSettings(String login, boolean enabled, String token) {
        mLogin = login;
        mEnabled = enabled;
        mToken = token;
    }

    public String getLogin() {
        return mLogin;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PushSettings{login=" + mLogin + ", enabled=" + mEnabled + ", token=" + mToken + "}";
    }
}
