/*
 * Keeps three transient links that are set after construction: the target through onAttach and
 * onDetach, and the accessor and the watcher through package-private setters. Being transient, all
 * three are null after the event is deserialized until they are set again. Until then, onAccessed
 * does nothing and onEventComplete has no watcher to leave. getDataManager needs the accessor to
 * be set first.
 */
package ru.pelraro.mailbox.content;

/**
 * An access event that holds its target only while attached. It remembers the accessor that ran
 * it, so once the user has signed in or unlocked the folder (onAccessed) the work runs again, and
 * the watcher that keeps it, which it leaves when complete.
 */
public abstract class BaseAccessEvent<T> implements AccessEvent<T> {

    /**
     * Fixed, so a serialized event stays readable when the class changes.
     */
    private static final long serialVersionUID = -4411546301683512947L;

    /**
     * Null while detached, so callers of getTarget must allow for that.
     */
    private transient T mTarget;
    private transient SimpleAccessor mAccessor;
    private transient DetachableWatcher<?> mWatcher;

    protected BaseAccessEvent() {
    }

    protected BaseAccessEvent(T target) {
        mTarget = target;
    }

    protected T getTarget() {
        return mTarget;
    }

    @Override
    public void onAttach(T target) {
        mTarget = target;
    }

    @Override
    public void onDetach() {
        mTarget = null;
    }

    void setAccessor(SimpleAccessor accessor) {
        mAccessor = accessor;
    }

    void setWatcher(DetachableWatcher<?> watcher) {
        mWatcher = watcher;
    }

    protected DataManager getDataManager() {
        return mAccessor.getDataManager();
    }

    /**
     * The work is done; the watcher need not keep this event any longer.
     */
    protected void onEventComplete() {
        if (mWatcher != null) {
            mWatcher.remove(this);
        }
    }

    @Override
    public void onAccessed() {
        if (mAccessor != null) {
            // Passes itself in both arguments, so the same object serves as the event and as the
            // callback for any further refusal.
            mAccessor.access(this, this);
        }
    }

    @Override
    public boolean onCancelled() {
        // False, so the caller knows the cancel was not handled here; a subclass overrides this to
        // take the cancel.
        return false;
    }

    @Override
    public void onAccessDenied() {
    }
}
