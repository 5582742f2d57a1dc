/*
 * Pairs a delegate with a callback, both fixed at construction and only read back through the
 * getters. AccessibilityException.notifyDelegate takes this same pair.
 */
package ru.pelraro.mailbox.content;

/**
 * Goes along with a request, so a refusal that the server reports later reaches the delegate and
 * the callback of the screen or service that asked. The callback may be null.
 */
public class AccessCallBackHolder {

    private final AccessibilityErrorDelegate mErrorDelegate;
    private final AccessCallBack mAccessCallBack;

    /**
     * Nothing is checked here, so a null delegate shows up only when it is called.
     */
    public AccessCallBackHolder(AccessibilityErrorDelegate errorDelegate, AccessCallBack accessCallBack) {
        mErrorDelegate = errorDelegate;
        mAccessCallBack = accessCallBack;
    }

    public AccessibilityErrorDelegate getErrorDelegate() {
        return mErrorDelegate;
    }

    public AccessCallBack getAccessCallBack() {
        return mAccessCallBack;
    }
}
