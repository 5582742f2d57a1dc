/*
 * A base fragment that runs data-access events against the hosting activity's accessor and ties
 * their lifetime to its own. onAttach takes the accessor from the activity, which must be a
 * BaseMailActivity, and wraps it. A DetachableWatcher is attached in onCreate with the saved
 * state, saved in onSaveInstanceState and detached in onDetach. executeEvent registers each event
 * with that watcher before running it, so events started here are detached together with the
 * fragment.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "AbstractAccessFragment")
public abstract class AbstractAccessFragment<T extends AbstractAccessFragment<?>> extends Fragment {

    private final Log log = Log.getLog(AbstractAccessFragment.class);
    private SimpleAccessor accessor;

    private final DetachableWatcher<AbstractAccessFragment> detachableWatcher = new DetachableWatcher<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detachableWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host is rejected at once, because executeEvent relies on the accessor taken
        // here.
        if (!(activity instanceof BaseMailActivity)) {
            throw new IllegalArgumentException(activity + " must extends BaseMailActivity");
        }
        SimpleAccessor accessor = ((BaseMailActivity) activity).getAccessor();
        this.accessor = new SimpleAccessorWrapper(accessor);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        detachableWatcher.save(outState);
    }

    public final void executeEvent(BaseAccessEvent event) {
        // Events are dropped while the fragment is not added; this also covers the time before
        // onAttach, when the accessor is still null.
        if (isAdded()) {
            detachableWatcher.add(event);
            // The event is passed twice, once as the request and once as the callback for its
            // result.
            getSimpleAccessor().access(event, event);
        }
    }

    public void addDetachable(Detachable detachable) {
        detachableWatcher.add(detachable);
    }

    public void addDetachable(Detachable detachable, boolean startLoading) {
        detachableWatcher.add(detachable, startLoading);
    }

    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    /**
     * Detaches everything now, without waiting for onDetach.
     */
    public void detachAll() {
        detachableWatcher.detach();
    }

    private SimpleAccessor getSimpleAccessor() {
        return accessor;
    }
}
