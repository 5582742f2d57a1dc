/*
 * A one-time prompt that shows a +1 button for the app's store page. It uses a seen flag and a
 * launch counter in the default shared preferences, plus a GoogleApiClient with the Plus API.
 * onCreate marks the prompt seen when the feature is off by resource or no Google account exists.
 * While the prompt is still unseen, each creation calls RateDialog.resetRateCounter, so the rating
 * prompt's count keeps returning to zero. Building the dialog marks it seen, so it appears at most
 * once. apiClient and plusOneButton are created only in onCreateDialog, so the lifecycle methods
 * touch them only when getShowsDialog is true.
 */
package ru.pelraro.ctrl.dialogs;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "RateGoogleDialog")
public class RateGoogleDialog extends DialogFragment {

    private final static Log log = Log.getLog(RateGoogleDialog.class);

    private GoogleApiClient apiClient;
    private PlusOneButton plusOneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getActivity().getResources().getBoolean(R.bool.show_rate_google)) {
            markDialogSeen(getActivity());
        }
        // The result is kept because it is used again in the decision below.
        boolean hasAccount = hasGoogleAccount();

        if (!hasAccount && !hasSeenDialog(getActivity())) {
            markDialogSeen(getActivity());
        }

        if (!hasSeenDialog(getActivity())) {
            RateDialog.resetRateCounter(getActivity());
        }

        // incrementLaunchCount comes first in the chain, so the count grows on every first creation
        // even when a later condition fails. The dialog is shown from the 30th launch on.
        if (savedInstanceState == null) {
            setShowsDialog(incrementLaunchCount() >= 30 && NetworkUtils.isNetworkAvailable(getActivity()) && hasAccount && !hasSeenDialog(getActivity()));
        }
    }

    private int incrementLaunchCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int launchCount = prefs.getInt("dialog_gplus_launch", 0) + 1;
        // Committed synchronously on every first creation, so the count persists even when the
        // dialog is not shown.
        prefs.edit().putInt("dialog_gplus_launch", launchCount).commit();

        return launchCount;
    }

    private boolean hasGoogleAccount() {
        AccountManager accountManager = AccountManager.get(getActivity());
        // Any account of type "com.google" counts.
        return accountManager.getAccountsByType("com.google").length > 0;
    }

    public static boolean hasSeenDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("dialog_gplus_seen", false);
    }

    private static void markDialogSeen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("dialog_gplus_seen", true).commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Flurry.googlePlusShowDialog();
        }
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle data) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Resolution is started with request code 52, and only while the fragment
                        // is attached, because getActivity is needed.
                        if (isAdded() && !result.b()) {
                            try {
                                result.startResolutionForResult(getActivity(), 52);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .addApi(Plus.API, Plus.PlusOptions.a().a())
                .a(Plus.e)
                .b();
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());

        LayoutInflater layoutInflater = LayoutInflater.from(dialogBuilder.getContext());
        View view = layoutInflater.inflate(R.layout.dialog_gplus, null);
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);

        TextView hint = (TextView) view.findViewById(R.id.hint);
        hint.setText(getString(R.string.gplus_hint, getString(R.string.app_name_short)));

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(Html.fromHtml(getActivity().getString(R.string.gplus_message)));

        dialogBuilder.setView(view);
        // The seen flag is set as soon as the dialog is built, whether or not the user presses
        // anything.
        markDialogSeen(getActivity());
        return dialogBuilder.create().getDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment calls onCreateDialog only when showsDialog is true, so without this guard
        // apiClient would be null here.
        if (getShowsDialog()) {
            apiClient.a();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getShowsDialog() && apiClient.c()) {
            apiClient.b();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getShowsDialog()) {
            // The button is initialized again on every resume. On click, if c() returns false the
            // client's a() is called; otherwise the +1 intent starts with request code 0 and the
            // dialog dismisses itself.
            plusOneButton.initialize(getStoreUrl(), new PlusOneButton.OnPlusOneClickListener() {
                @Override
                public void onPlusOneClick(Intent intent) {
                    Flurry.googlePlusButtonClick();
                    if (!apiClient.c()) {
                        apiClient.a();
                    } else {
                        startActivityForResult(intent, 0);
                        dismissAllowingStateLoss();
                    }
                }

            });
        }
    }

    /**
     * A fixed URL, unlike RateDialog, which builds its link from a string resource.
     */
    private String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=com.my.mail";
    }
}
