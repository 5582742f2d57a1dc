package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Progress dialog whose operation is an access event, run through the host activity's accessor.
 * The events are kept over the dialog's recreation. The host must be a BaseMailActivity.
 */
public abstract class BaseAccessDialog extends BaseProgressDialog {

    private final DetachableWatcher<BaseAccessDialog> detachableWatcher = new DetachableWatcher<BaseAccessDialog>();
    private SimpleAccessor accessor;

    protected abstract void startAccess();

    @Override
    protected void runOperation() {
        startAccess();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        accessor = new SimpleAccessorWrapper(((BaseMailActivity) activity).getAccessor());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        detachableWatcher.attach(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        detachableWatcher.save(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachableWatcher.detach();
    }

    protected void startAccess(DialogFragmentAccessEvent event) {
        detachableWatcher.add(event);
        accessor.access(event, event);
    }
}
