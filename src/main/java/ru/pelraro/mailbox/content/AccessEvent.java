/*
 * Joins the target's lifecycle, the outcome callback and the refusal delegate in one object, so an
 * event can be handed wherever any of them is expected.
 */
package ru.pelraro.mailbox.content;

/**
 * A piece of work on the mailbox done for a target (a fragment, a dialog, an activity, a
 * service). access throws AccessibilityException when the work is refused; the event is also the
 * callback told the outcome and the delegate that passes a refusal on to its target.
 */
public interface AccessEvent<T> extends Detachable<T>, AccessCallBack, AccessibilityErrorDelegate {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
