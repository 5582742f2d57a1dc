/*
 * Finishes in onCreate without showing anything, so starting it has only the effect of its launch
 * flags.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with FLAG_ACTIVITY_CLEAR_TASK to empty the app's task: it closes at once, so nothing of
 * the task is left.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
