/*
 * Sends push lifecycle events to Flurry analytics, implementing both the updater listener and the
 * transport registration listener. Each callback logs one named event, some with a small map of
 * string parameters. onRegisteredAfterTokenCheck and onCheckComplete are not interface methods;
 * PushTokenChecker calls them directly.
 */
package ru.pelraro.util.push;

import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.Map;

public class FlurryStateReporter implements DefaultPushUpdater.Listener, PushMessagesTransport.RegistrationListener {

    /** Registration events */
    @Override
    public void onRegistered() {
        FlurryAgent.logEvent("Push_Register_Success");
    }
    @Override
    public void onCannotRegister(Exception reason) {
        // The failure is logged with the exception's canonical class name and its message as
        // parameters.
        FlurryAgent.logEvent("Push_Register_Fail", mapException(reason));
    }

    /** Unregistration events */
    @Override
    public void onUnregistered() {
        FlurryAgent.logEvent("Push_Unregister_Success");
    }
    @Override
    public void onCannotUnregister(Exception reason) {
        FlurryAgent.logEvent("Push_Unregister_Fail", mapException(reason));
    }

    /** State event */
    @Override
    public void onUpdated(boolean availability, boolean wasRegistered) {
        // Both flags are logged as the strings "true" or "false".
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("Available", Boolean.toString(availability));
        data.put("Registered", Boolean.toString(wasRegistered));
        FlurryAgent.logEvent("Push_State", data);
    }

    /** Registration requests */
    @Override
    public void onRegisteredAfterAppUpgrade() {
        logRegisterRequest("app_update");
    }
    @Override
    public void onRegisteredAfterUsualUpdate() {
        logRegisterRequest("updater");
    }
    public void onRegisteredAfterTokenCheck() {
        logRegisterRequest("checker");
    }
    /**
     * The three registration-request callbacks share one event name and differ only in the cause
     * value: app_update, updater or checker.
     */
    private void logRegisterRequest(String cause) {
        Map<String, String> params = new Hashtable<String, String>();
        params.put("cause", cause);
        FlurryAgent.logEvent("Push_Register_Request", params);
    }

    /** Token check event */
    public void onCheckComplete(String resultDetails) {
        Map<String, String> params = new Hashtable<String, String>();
        params.put("Result", resultDetails);
        FlurryAgent.logEvent("Push_Check", params);
    }

    private Map<String, String> mapException(Exception exception) {
        Hashtable<String, String> exceptionData = new Hashtable<String, String>();
        exceptionData.put("Type", exception.getClass().getCanonicalName());
        exceptionData.put("Message", exception.getMessage());
        return exceptionData;
    }

}
