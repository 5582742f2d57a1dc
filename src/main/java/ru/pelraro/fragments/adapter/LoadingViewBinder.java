/*
 * Sets up a loading footer view: wires the retry button, shrinks the text for large font scales,
 * and chooses between a progress state and an offline message with a retry button.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.util.NetworkUtils;

public class LoadingViewBinder {

	public static View bindLoadingLayout(View view, Context context, boolean hasHeaders, View.OnClickListener tryRepeat, boolean isSearch, boolean isSearchEmpty) {
		TextView message = (TextView) view.findViewById(R.id.center_title);
		Button button = (Button) view.findViewById(R.id.repeat);
		button.setOnClickListener(tryRepeat);

		if (isLargeFontScale(context)) {
			// Any font scale above 1.0 fixes both texts at 10sp.
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}

		// Progress shows when there are headers, for search, or when online; only an offline
		// non-search list without headers gets the message and the button.
		if (hasHeaders || isSearch || NetworkUtils.isNetworkAvailable(context)) {
			setRefreshVisibility(view, true);
		} else {
			setRefreshVisibility(view, false);
			message.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private static void setRefreshVisibility(View rootView, boolean visible) {
		// The text block is hidden in both states; visible=true shows the progress and hides the
		// image, and false does the reverse.
		rootView.findViewById(R.id.pullToRefreshTextAndSubtextLayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.pull_to_refresh_image).setVisibility(visible ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.pull_to_refresh_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private static boolean isLargeFontScale(Context context) {
		return context.getResources().getConfiguration().fontScale > 1.0F;
	}
}
