/*
 * Base activity that ties screens to analytics. On creation it logs an event named by the
 * launching intent, if there is one; it starts an analytics session in onStart and ends it in
 * onStop. applyOrientation lets subclasses apply the user's orientation setting.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AnalyticActivity")
public abstract class AnalyticActivity extends ActionBarActivity {

    private static final Log log = Log.getLog(AnalyticActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logCreateEvent();
    }

    private void logCreateEvent() {
        // A null intent or a missing or empty "flurry_on_create" extra logs nothing.
        String onCreate = getIntent() == null ? null : getIntent().getStringExtra("flurry_on_create");
        if (!TextUtils.isEmpty(onCreate)) {
            FlurryAgent.logEvent(onCreate);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.startSession(this);
    }

    @Override
    protected void onStop() {
        // The session ends before super.onStop, mirroring onStart, where it begins after
        // super.onStart.
        AnalyticsManager.endSession(this);
        super.onStop();
    }

    public void applyOrientation() {
        setRequestedOrientation(BaseSettingsActivity.getOrientationSetting(this));
    }
}
