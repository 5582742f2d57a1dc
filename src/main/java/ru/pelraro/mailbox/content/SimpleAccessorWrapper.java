/*
 * Takes over the wrapped accessor's delegate and data manager, then makes the event its own error
 * delegate.
 */
package ru.pelraro.mailbox.content;

/**
 * Runs events like the accessor it wraps, but sends refusals, at once or reported later by a
 * command, to the event itself: the event passes them on to its target only while attached, so a
 * screen that has closed or a service that has stopped is never asked.
 */
public class SimpleAccessorWrapper extends SimpleAccessor {

    public SimpleAccessorWrapper(SimpleAccessor accessor) {
        super(accessor.getErrorDelegate(), accessor.getDataManager());
    }

    @Override
    public void access(AccessEvent<?> event, AccessCallBack callBack) {
        // The event is passed as the delegate, which the signature allows because an AccessEvent
        // is also an AccessibilityErrorDelegate.
        access(event, callBack, event);
    }
}
