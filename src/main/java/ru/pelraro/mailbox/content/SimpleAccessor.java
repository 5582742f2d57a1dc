/*
 * Runs access events. Each BaseAccessEvent is bound to this accessor, then run with a holder of
 * the delegate and the callback. A thrown AccessibilityException becomes a delegate call.
 */
package ru.pelraro.mailbox.content;

/**
 * Runs access events with the data manager. A refused access goes to the error delegate together
 * with the callback, which is told later whether the user signed in or unlocked the folder (and
 * the event then runs again) or gave up.
 */
public class SimpleAccessor {

    private final AccessibilityErrorDelegate mErrorDelegate;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate errorDelegate, DataManager dataManager) {
        mErrorDelegate = errorDelegate;
        mDataManager = dataManager;
    }

    public void access(AccessEvent<?> event, AccessCallBack callBack) {
        access(event, callBack, mErrorDelegate);
    }

    /**
     * Package-private overload that lets a subclass choose which delegate receives refusals.
     */
    void access(AccessEvent<?> event, AccessCallBack callBack, AccessibilityErrorDelegate errorDelegate) {
        // Binds the event to this accessor before it runs.
        if (event instanceof BaseAccessEvent) {
            ((BaseAccessEvent<?>) event).setAccessor(this);
        }
        try {
            // Refusals reported later by commands reach the delegate through the holder; refusals
            // thrown now are caught below.
            event.access(new AccessCallBackHolder(errorDelegate, callBack));
        } catch (AccessibilityException e) {
            e.notifyDelegate(errorDelegate, callBack);
        }
    }

    AccessibilityErrorDelegate getErrorDelegate() {
        return mErrorDelegate;
    }

    DataManager getDataManager() {
        return mDataManager;
    }
}
