/*
 * Counts activity start, stop and destroy callbacks in plain int fields. isBalanced reports
 * whether all three counts are equal.
 */
package ru.pelraro;

import android.app.Activity;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "MyLifecycleHandler")
public class LifecycleHandler {
    private static final Log LOG = Log.getLog(LifecycleHandler.class);

    private int startedCount;
    private int stoppedCount;
    private int destroyedCount;

    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    public void onActivityStopped(Activity activity) {
        stoppedCount++;
    }

    public void onActivityDestroyed() {
        destroyedCount++;
    }

    /**
     * E.g. 2 starts, 2 stops and 2 destroys give true; 2, 2 and 1 give false.
     */
    public boolean isBalanced() {
        return (startedCount == stoppedCount) && (stoppedCount == destroyedCount);
    }

    public int getStartedCount(){
        return startedCount;
    }

    public int getStoppedCount(){
        return stoppedCount;
    }
}
