/*
 * Sign-up promo dialog, shown at most twice according to a count and a date kept in default shared
 * preferences. onCreate decides once per fresh creation whether a dialog is shown, using a
 * resource flag and PromoChecker; PromoChecker saves the show date whenever it approves a show.
 * onCreateDialog builds the view, logs the view event and raises the show count. Sign-up is
 * reported to an attached MyComPromoListener, and learn-more opens a browsable view intent.
 */
package ru.pelraro.fragments.promo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseDialogFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.Statistic;
import ru.pelraro.uikit.dialog.alert.AlertDialogBuilder;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;

public class MyComPromoFragment extends BaseDialogFragment {

	private MyComPromoListener listener;

	public static MyComPromoFragment newInstance(boolean fromPush) {
		MyComPromoFragment fragment = new MyComPromoFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("FROM_PUSH_KEY", fromPush);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the checks are skipped, since a run of them can save a new show date.
		if (savedInstanceState != null) {
			return;
		}
		Activity activity = getActivity();
		Resources res = activity.getResources();
		// With the resource flag off, no dialog is shown, whatever PromoChecker would return.
		if (!res.getBoolean(R.bool.show_my_com_register_promo)) {
			setShowsDialog(false);
			return;
		}
		boolean fromPush = getArguments().getBoolean("FROM_PUSH_KEY");
		setShowsDialog(new PromoChecker().shouldShow(activity, fromPush));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The view event and the count increment happen only on first creation, so recreating the
		// dialog does not count as another show.
		if (savedInstanceState == null) {
			Flurry.promoMycomView();
		}
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.mycom_register_promo, null);
		TextView welcomeTextView = (TextView) view.findViewById(R.id.reg_open_text);
		welcomeTextView.setText(getString(R.string.reg_get_your_mailbox, getString(R.string.main_domain)));
		builder.setView(view);
		builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSignUpClick();
			}
		});
		view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLearnMoreClick();
			}
		});
		if (savedInstanceState == null) {
			incrementShowCount(getActivity());
		}
		return builder.create().getDialog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity without MyComPromoListener is allowed; sign-up then only dismisses the
		// dialog.
		if (activity instanceof MyComPromoListener) {
			listener = (MyComPromoListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private void onSignUpClick() {
		Flurry.promoMycomSignUp();
		if (listener != null) {
			listener.onSignUp();
		}
		dismissAllowingStateLoss();
		notifyDismissed();
	}

	private void onLearnMoreClick() {
		Flurry.promoMycomLearnMore();
		startActivity(new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("http://promo.example/#intro"))
				.addCategory(Intent.CATEGORY_BROWSABLE));
	}

	public static int getShowCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int count = sp.getInt("pref_key_show_promo_count", 0);
		return count;
	}

	/**
	 * commit writes synchronously, so a following getShowCount already sees count + 1.
	 */
	public static void incrementShowCount(Context context) {
		int count = getShowCount(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("pref_key_show_promo_count", count + 1)
				.commit();
	}

    /**
     * Stores SystemClock.elapsedRealtime, the time since boot rather than the wall clock;
     * getPromoDate adjusts values left over from before a reboot.
     */
    public static void saveShowDate(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_key_show_promo_date", SystemClock.elapsedRealtime())
                .commit();
    }

    public interface MyComPromoListener {
		void onSignUp();
	}

	private static class PromoChecker {

		/**
		 * The first show needs count 0. The second show needs count 1, at least the timeout since
		 * the saved date, and a false registration flag. From count 2 on it never shows. Push
		 * launches, no network, or an account on the app's own domain always block it.
		 */
		protected boolean shouldShow(Context context, boolean fromPush) {
			if (fromPush) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(context)) {
				return false;
			}
			if (CommonDataManager.hasMyComAccount(context)) {
				return false;
			}
			// The timeout is a string preference in milliseconds that defaults to seven days; a
			// non-numeric value makes parseLong throw NumberFormatException.
			String timeoutString = PreferenceManager.getDefaultSharedPreferences(context).
					getString("ru.pelraro.preference_mycom_promod_dialog_show_timeout", String.valueOf(AlarmManager.INTERVAL_DAY * 7));
			long timeout = Long.parseLong(timeoutString);
            boolean isLoggedIn = Statistic.getRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(context));
			// For example, with count 1, a saved date of 1000 and a timeout of 604800000, the
			// dialog shows once elapsedRealtime reaches 604801000 and the registration flag is
			// false.
			if ((MyComPromoFragment.getShowCount(context) == 0) ||
                    (MyComPromoFragment.getShowCount(context) == 1 &&
                            SystemClock.elapsedRealtime() >= timeout + getPromoDate(context) && !isLoggedIn)) {
				MyComPromoFragment.saveShowDate(context);
				return true;
			}
			return false;
		}

		private long getPromoDate(Context context) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			long promoDate = sp.getLong("pref_key_show_promo_date", 0);
			// elapsedRealtime restarts on reboot, so a stored date in the future is shifted back
			if (promoDate > SystemClock.elapsedRealtime()) {
				// For example, a stored 5000000 with elapsedRealtime at 2000000 becomes 3000000,
				// which is written back and used as the date.
				promoDate -= SystemClock.elapsedRealtime();
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("pref_key_show_promo_date", promoDate);
				editor.commit();
			}
			return promoDate;
		}
	}
}
