/*
 * Sends one Flurry analytics event per call, each static method firing a fixed event name for a
 * login, registration, OAuth or manual-settings step. Registration field failures go through
 * logRegistrationError, which prefixes the given name with "Registration_Error_", and
 * logSelectService builds its event name from the chosen service. The class holds no state, so
 * calls can come in any order.
 */
package ru.pelraro;

import com.flurry.android.FlurryAgent;

public class AuthEventLogger {

    public static void loginTwoFactorView() {
        FlurryAgent.logEvent("Login_TwoFactor");
    }

    public static void restorePasswordClick() {
        FlurryAgent.logEvent("Login_Action_RestorePassword");
    }

    public static void registrationButtonClick() {
        FlurryAgent.logEvent("Login_Action_Registration");
    }

    public static void loginView() {
        FlurryAgent.logEvent("Login_View");
    }

    public static void registrationView() {
        FlurryAgent.logEvent("Registration_View");
    }

    public static void signUpClick() {
        FlurryAgent.logEvent("Registration_Action_SignUp");
    }

    public static void requestCodeClick() {
        FlurryAgent.logEvent("Registration_Action_RequestCode ");
    }

    public static void registrationSuccess() {
        FlurryAgent.logEvent("Registration_Action_RegistrationSuccess");
    }

    public static void registrationFail() {
        FlurryAgent.logEvent("Registration_Action_RegistrationFail");
    }

    /**
     * Each local-validator and server-error method below only picks the suffix passed to
     * logRegistrationError, so they all share one event prefix.
     */
    public static void emailLocalValidatorFailed() {
        logRegistrationError("email_local_validator_failed");
    }

    public static void firstNameLocalValidatorFailed() {
        logRegistrationError("first_name_local_validator_failed");
    }

    public static void secondNameLocalValidatorFailed() {
        logRegistrationError("second_name_local_validator_failed");
    }

    public static void secondNameServerError() {
        logRegistrationError("second_name_server_error");
    }

    public static void firstNameServerError() {
        logRegistrationError("first_name_server_error");
    }

    public static void domainServerError() {
        logRegistrationError("domain_server_error");
    }

    public static void emailServerError() {
        logRegistrationError("email_server_error");
    }

    public static void passwordServerError() {
        logRegistrationError("password_server_error");
    }

    public static void passwordLocalValidatorFailed() {
        logRegistrationError("password_local_validator_failed");
    }

    /**
     * The event name is plain concatenation: "email_server_error" yields
     * "Registration_Error_email_server_error". The argument is not checked, so null gives
     * "Registration_Error_null" by Java string concatenation.
     */
    public static void logRegistrationError(String errorName) {
        FlurryAgent.logEvent("Registration_Error_" + errorName);
    }

    /**
     * This is separate from loginError and loginServerOrNetworkError, so callers pick the event
     * that matches the kind of failure.
     */
    public static void loginInvalidCredentials() {
        FlurryAgent.logEvent("Login_Error_Invalid_Login_Or_Password");
    }

    public static void loginCheckClick() {
        FlurryAgent.logEvent("Login_Action_Check");
    }

    public static void loginError() {
        FlurryAgent.logEvent("Login_Error");
    }

    public static void loginServerOrNetworkError() {
        FlurryAgent.logEvent("Login_Error_Server_Or_Network_Problem");
    }

    public static void manualSettingsView() {
        FlurryAgent.logEvent("Login_ManualSettings_View");
    }

    public static void oauthWebViewShown() {
        FlurryAgent.logEvent("OAuth_WebView");
    }

    public static void oauthNativeShown() {
        FlurryAgent.logEvent("OAuth_Native");
    }

    public static void manualSettingsSuccess() {
        FlurryAgent.logEvent("Login_ManualSettings_Success");
    }

    /**
     * The event name depends on the caller's value: a service name "imap" gives
     * "Login_SelectService_imap", so each service is logged under its own event name.
     */
    public static void logSelectService(String serviceName) {
        FlurryAgent.logEvent("Login_SelectService_" + serviceName);
    }
}
