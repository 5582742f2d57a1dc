/*
 * Makes an access event double as a command callback, so a service can start a command and hear
 * that it completed through the same object. Subclasses reach the attached service through
 * getService when the callback arrives.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.content.BaseAccessEvent;

/**
 * An access event of a service and the listener of the command it starts. The service is
 * attached after the event is made and may be gone when the command completes.
 */
public abstract class ServiceAccessEvent<T extends Service> extends BaseAccessEvent<T>
        implements AsyncCommandRunner.CommandCallback {

    private static final long serialVersionUID = -6018283409604862418L;

    protected T getService() {
        return getTarget();
    }
}
