/*
 * Base for deferred analytics events: an int value, 0 unless given, plus execute(), which sends
 * the event. Being Serializable, instances can be serialized before they run.
 */
package ru.pelraro.util;

import java.io.Serializable;

public abstract class FlurryEvent implements Serializable {

    private int value;

    public FlurryEvent() {
        this(0);
    }

    public FlurryEvent(int messagesAmount) {
        value = messagesAmount;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public abstract void execute();
}
