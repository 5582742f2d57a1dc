/*
 * The app-rating prompt. onCreate reads and updates the launch counters in the "apprater"
 * preferences and decides whether to show anything. When it decides not to, the fragment dismisses
 * itself without a dialog. When shown, "yes" opens the store listing, "no" opens a feedback
 * action, and "later" or cancel only logs. Every analytics call goes through a RateAction chosen
 * from the manual-launch argument, so manual and automatic prompts log under different event
 * names. resetRateCounter lets other code restart the count and enable the after-update path.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.Flurry;

public class RateDialog extends DialogFragment {

    /**
     * Not saved across recreation; initAction rebuilds it on every onCreate.
     */
    private RateAction rateAction;

    public static RateDialog newInstance(boolean isManualLaunch) {
        RateDialog dialog = new RateDialog();
        Bundle args = createArguments(isManualLaunch);
        dialog.setArguments(args);
        return dialog;
    }

    protected static Bundle createArguments(boolean isManualLaunch) {
        Bundle result = new Bundle();
        result.putInt("extra_message", R.string.rate_dialog_message);
        result.putInt("extra_title", R.string.rate_dialog_title);
        result.putBoolean("extra_manual_launch", isManualLaunch);
        return result;
    }

    /**
     * Whether to show is decided here. Every first creation counts as a launch, manual ones included,
     * and all edits go out in one commit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAction();

        // On recreation the decision already made is restored by the superclass.
        if (savedInstanceState != null) {
            return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // For example, a stored count of 29 becomes 30 here, and 30 is the threshold used in
        // shouldShowRateDialog.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long dateFirstLaunch = prefs.getLong("platform_independent_date_firstlaunch", 0);
        // SystemClock.elapsedRealtime restarts at boot, so the stored time can be later than the
        // current one. In that case the current value is subtracted. For example, a stored
        // 5,000,000 with a current 1,000,000 is stored again as 4,000,000.
        if (dateFirstLaunch > SystemClock.elapsedRealtime()) {
            dateFirstLaunch -= SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", dateFirstLaunch);
        }

        // A stored value of 0 means no date has been recorded yet, so the current time becomes the
        // reference.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", dateFirstLaunch);
        }

        // Showing the dialog restarts the time reference and marks it as seen. It also turns off
        // the after-update path and records whether this showing was manual.
        if (shouldShowRateDialog(prefs, dateFirstLaunch, launchCount)) {
            setShowsDialog(true);
            editor.putLong("platform_independent_date_firstlaunch", SystemClock.elapsedRealtime());
            editor.putBoolean("saw_rate_dialog", true);
            editor.putBoolean("show_dialog_after_update", false);
            // The key ends with a space, and it is written and read the same way in all three
            // places, so stored values depend on that exact spelling.
            editor.putBoolean("manual_launch ", getArguments().getBoolean("extra_manual_launch"));
        } else {
            // Without a dialog, the fragment removes itself at once.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }

        editor.commit(); // 1 total call to disk
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The shown event is logged only on first creation, so a rebuilt dialog is not counted
        // twice.
        if (savedInstanceState == null) {
            rateAction.onShown();
        }
        return new AlertDialogBuilder(getActivity())
                .setMessage(getArguments().getInt("extra_message"))
                .setTitle(getArguments().getInt("extra_title"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateAction.onYes();
                        openStore();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateAction.onNo();
                        sendFeedback();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateAction.onLater();
                    }
                }).create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or touching outside is treated the same as the "later" button.
        rateAction.onLater();
        super.onCancel(dialog);
    }

    private void initAction() {
        if (getArguments().getBoolean("extra_manual_launch")) {
            rateAction = new ManualRateAction();
        } else {
            rateAction = new AutoRateAction();
        }
    }

    private void sendFeedback() {
        // The action name comes from a string resource.
        startActivity(new Intent(getString(R.string.action_feedback))
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The checks run in this order. A manual argument always shows the dialog. A stored manual
     * flag blocks automatic showing. Fewer than 30 launches blocks it. After that, the dialog
     * shows if it was never seen, or if 15552000000 ms (180 days) have passed since the reference
     * time, or if the after-update flag is set and the delay from settings has passed. For
     * example, 31 launches, seen, no update flag and 100 days gives false.
     */
    private boolean shouldShowRateDialog(SharedPreferences prefs, long dateFirstLaunch, long launchCount) {
        if (getArguments().getBoolean("extra_manual_launch")) {
            return true;
        }
        if (isManualLaunch(prefs)) {
            return false;
        }
        if (launchCount < 30) {
            return false;
        }
        boolean sawRateDialog = sawRateDialog(prefs);
        boolean showDialogAfterUpdate = showDialogAfterUpdate(prefs);
        return (!sawRateDialog || (SystemClock.elapsedRealtime() >= dateFirstLaunch + 15552000000L) ||
               (showDialogAfterUpdate && SystemClock.elapsedRealtime() >= dateFirstLaunch + BaseSettingsActivity.getRateDialogDelay(getActivity().getApplicationContext()) ));
    }

    private boolean sawRateDialog(SharedPreferences prefs) {
        return prefs.getBoolean("saw_rate_dialog", false);
    }

    private boolean showDialogAfterUpdate(SharedPreferences prefs) {
        return prefs.getBoolean("show_dialog_after_update", false);
    }

    private boolean isManualLaunch(SharedPreferences prefs) {
        return prefs.getBoolean("manual_launch ", false);
    }

    private void openStore() {
        String packageName = getString(R.string.package_name);

        PackageManager pm = getActivity().getPackageManager();
        Intent aStoreMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        List<ResolveInfo> olist = pm.queryIntentActivities(aStoreMarketIntent, 0);
        // If some activity resolves the market link, it is opened directly; otherwise the web
        // listing is offered through a chooser titled "Choose".
        boolean hasGoogleMarketOnDevice = (olist.size() > 0);

        if (hasGoogleMarketOnDevice) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(Intent.createChooser(intent, "Choose"));
        }
    }

    /**
     * The count goes back to 0, the after-update path is enabled and the manual flag is cleared.
     * The seen flag and the reference time are left as they are, so at least 30 more launches are
     * needed before the prompt can show again.
     */
    public static void resetRateCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count", 0);
        editor.putBoolean("show_dialog_after_update", true);
        editor.putBoolean("manual_launch ", false);
        editor.commit();
    }

    /**
     * Separates the analytics calls for manual and automatic prompts, so the dialog code stays the
     * same for both.
     */
    private interface RateAction {
        void onYes();

        void onNo();

        void onLater();

        void onShown();
    }

    private static class ManualRateAction implements RateAction {

        @Override
        public void onYes() {
            Flurry.rateAppYes();
        }

        @Override
        public void onNo() {
            Flurry.rateAppNo();
        }

        @Override
        public void onLater() {
            Flurry.rateAppLater();
        }

        @Override
        public void onShown() {
            Flurry.rateAppView();
        }
    }

    private static class AutoRateAction implements RateAction {

        @Override
        public void onYes() {
            Flurry.voteWindowLike();
        }

        @Override
        public void onNo() {
            Flurry.voteWindowDislike();
        }

        @Override
        public void onLater() {
            Flurry.voteWindowLater();
        }

        @Override
        public void onShown() {
            Flurry.voteWindowView();
        }
    }
}
