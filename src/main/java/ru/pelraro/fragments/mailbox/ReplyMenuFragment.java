/*
 * Shows a floating menu with reply-all, reply and forward buttons that act on the message in the
 * host activity's mail view fragment. onAttach keeps the activity as a MailViewProvider, and each
 * button and state check reaches the mail fragment through getMailViewFragment. The fragment
 * registers itself as the menu's listener. Its callbacks a() and c() animate the mail view's alpha
 * between 1 and 0.3 and reset click handling, while b() and d() recompute button state. While
 * resumed, a MenuAnimationCallback is registered with the host's toolbar so the menu moves with
 * the toolbar's show and hide animations.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.my.mail.R;

import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.ui.MailViewProvider;
import ru.pelraro.ui.ToolbarHost;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.font.FontLoader;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.util.log.Log;

@SuppressWarnings("deprecation")
public class ReplyMenuFragment extends Fragment implements FloatingActionsMenu.b {
	private FloatingActionsMenu floatingMenu;
	/**
	 * Created on the first a() call and reused after that; c() reverses it only once it exists.
	 */
	private ObjectAnimator alphaAnimator;
	private View rootView;
	/**
	 * Created in onResume when null, then removed and cleared in onPause, so each resume registers
	 * a new instance.
	 */
	private MenuAnimationCallback menuCallback;
	private MailViewProvider host;
	private ReplyAllButton replyAllButton;
	private ReplyButton replyButton;
	private ForwardButton forwardButton;

	// Scales the alpha channel of the target view by the animated value
	public static final Property<View, Float> ALPHA_PROPERTY = new RelativeLayoutPosition.ColorMatrixProperty() {

		@Override
		protected ColorMatrix createColorMatrix(Float value) {
			// Identity rows for red, green and blue; the last row multiplies alpha by value, so
			// 0.3 keeps the colours and scales alpha to 30%.
			return new ColorMatrix(new float[]{
					1,0,0,0,0,
					0,1,0,0,0,
					0,0,1,0,0, 
					0,0,0,value,0});
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reply_menu_fragment, null);
		rootView = view;
		initMenu(view);
		return view;
	}

	private void initMenu(View view) {
		// The buttons are built in code rather than inflated, and they must exist before
		// updateMenuState and updateClickListeners run, because both dereference these fields.
		this.replyAllButton = new ReplyAllButton(getActivity());
		this.replyButton = new ReplyButton(getActivity());
		this.forwardButton = new ForwardButton(getActivity());

		//noinspection ConstantConditions
		floatingMenu = (FloatingActionsMenu) view.findViewById(R.id.floating_menu);
		// Registers this fragment as the menu's listener so the a(), b(), c() and d() overrides
		// below receive its callbacks; replyAllButton goes through a different overload than the
		// other two buttons.
		floatingMenu.a(this);
		floatingMenu.a(replyAllButton);
		floatingMenu.b(forwardButton);
		floatingMenu.b(replyButton);

		// The label view is looked up by the R.id.fab_label tag; when no label is tagged, the font
		// is left unchanged.
		applyButtonFont(replyAllButton, Fonts.FONT_ROBOTO_MEDIUM);
		applyButtonFont(forwardButton, Fonts.FONT_ROBOTO_MEDIUM);
		applyButtonFont(replyButton, Fonts.FONT_ROBOTO_MEDIUM);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement MailViewProvider.
		this.host = (MailViewProvider) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Once this is null, getMailViewFragment returns null, so state checks report no message
		// and button clicks do nothing.
		this.host = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because the opened message may have changed while paused.
		updateMenuState();
		updateClickListeners();
		if (menuCallback == null) {
			menuCallback = new MenuAnimationCallback(getResources());
		}
		((ToolbarHost)getActivity()).getToolbar().addAnimatorProvider(menuCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (menuCallback != null) {
			((ToolbarHost)getActivity()).getToolbar().removeAnimatorProvider(menuCallback);
			menuCallback = null;
		}
	}

	public void updateMenuState() {
		// Does nothing before the view exists, when detached, or while floatingMenu.f() returns
		// true.
		if (isAdded() && floatingMenu != null && !floatingMenu.f()) {
			// The separate reply button is shown only for multi-recipient mail; otherwise the
			// reply-all button already calls reply().
			replyButton.setVisibility(hasMultipleRecipients() ? View.VISIBLE : View.GONE);
			replyAllButton.updateLabels();
			if (!hasOpenedMessage()) {
				floatingMenu.b();
			}
			replyAllButton.setEnabled(hasOpenedMessage());
		}
	}

	private boolean hasOpenedMessage() {
		MailViewFragment mailFragment = getMailViewFragment();
		// True only when the host, the mail fragment and its message content are all non-null.
		return mailFragment != null && mailFragment.getMessageContent() != null;
	}
	
	public void collapseMenu() {
		if (floatingMenu != null) {
			floatingMenu.b();
		}
	}

	private void applyButtonFont(com.getbase.floatingactionbutton.FloatingActionButton button, Fonts fonts_medium) {
		TextView view = (TextView) button.getTag(R.id.fab_label);
		if (view != null) {
			view.setTypeface(FontLoader.getTypeface(getActivity(), "fonts/" + FontTextView.getFontName(fonts_medium)));
		}
	}

	// Dims the mail view behind the menu
	@Override
	public void a() {
		MailViewFragment mailFragment = getMailViewFragment();
		View view = mailFragment == null ? null : mailFragment.getView();
		if (view != null) {
			// The target is set on every call because the mail fragment's view may have been
			// recreated since the animator was built.
			if (alphaAnimator == null) {
				alphaAnimator = createAlphaAnimator(view);
			}
			alphaAnimator.setTarget(view);
			alphaAnimator.start();
		}
		updateClickListeners();
	}

	private ObjectAnimator createAlphaAnimator(View view) {
		// Runs linearly over 100 ms from 1 to 0.3; reverse() in c() runs the same path from 0.3
		// back to 1.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, ALPHA_PROPERTY, 1f, 0.3f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(100);
		return animator;
	}

	@Override
	public void b() {
		updateMenuState();
	}

	// Restores the mail view's alpha
	@Override
	public void c() {
		MailViewFragment mailFragment = getMailViewFragment();
		View view = mailFragment == null ? null : mailFragment.getView();
		// With no earlier a() call there is nothing to reverse, but listeners are still updated.
		if (view != null && alphaAnimator != null) {
			alphaAnimator.setTarget(view);
			alphaAnimator.reverse();
		}
		updateClickListeners();
	}

	private void updateClickListeners() {
		// When extended, reply-all handles its own click, and the root view and the two secondary
		// buttons become clickable. Otherwise reply-all's clicks go to the listener from
		// floatingMenu.a(), and the root and secondary buttons stop taking clicks.
		boolean extended = floatingMenu.e();
		replyAllButton.setOnClickListener(extended ? replyAllButton : floatingMenu.a());
		rootView.setOnClickListener(extended ? floatingMenu.a() : null);
		rootView.setClickable(extended);
		replyButton.setClickable(extended);
		forwardButton.setClickable(extended);
	}
	
	@Override
	public void d() {
		updateMenuState();
	}

	@Nullable
	private MailViewFragment getMailViewFragment() {
		return host == null ? null : host.getMailViewFragment();
	}
	
	private boolean hasMultipleRecipients() {
		return getMailViewFragment() != null && getMailViewFragment().hasMultipleRecipients();
	}
	
	/**
	 * Base class for the three buttons: it passes colour resources to inherited setters and
	 * listens to its own clicks, so onClick calls floatingMenu.b() before each subclass runs its
	 * action.
	 */
	public class MenuButton extends com.getbase.floatingactionbutton.FloatingActionButton implements View.OnClickListener {

		public MenuButton(Context context) {
			super(context);
			c(R.color.action_bar_bg);
			h(R.color.action_bar_bg);
			e(R.color.state_pressed);
			g(getResources().getColor(R.color.btn_primary_ripple));
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			floatingMenu.b();

		}
	}

	public class ReplyAllButton extends MenuButton {

		public ReplyAllButton(Context context) {
			super(context);
			updateLabels();
		}

		/**
		 * Label, tag and icon are all chosen by the same check: with several recipients they are
		 * the reply-to-all string, tag_reply_to_all and ic_action_reply_all, otherwise the
		 * to-sender variants.
		 */
		public void updateLabels() {
			a(getString(hasMultipleRecipients() ? R.string.mailbox_reply_all_to_all : R.string.mailbox_reply_all_to_sender));
			setTag(getString(hasMultipleRecipients() ? R.string.tag_reply_to_all : R.string.tag_reply_to_sender));
			a(hasMultipleRecipients() ? R.drawable.ic_action_reply_all : R.drawable.ic_action_reply);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			// With no mail fragment, the click only runs the base floatingMenu.b() call.
			MailViewFragment mailFragment = getMailViewFragment();
			if (mailFragment != null) {
				if (hasMultipleRecipients()) {
					mailFragment.replyAll();
				} else {
					mailFragment.reply();
				}
			}
		}
	}

	public class ReplyButton extends MenuButton {

		public ReplyButton(Context context) {
			super(context);
			a(getString(R.string.mailbox_reply_all_to_sender));
			setTag(getString(R.string.tag_reply_to_sender));
			a(R.drawable.ic_action_reply_small);
			b(1);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);

			MailViewFragment mailFragment = getMailViewFragment();
			if (mailFragment != null) {
				mailFragment.reply();
			}
		}
	}

	public class ForwardButton extends MenuButton {

		public ForwardButton(Context context) {
			super(context);
			a(getString(R.string.mailbox_mailmessage_action_move_forvard));
			setTag(getString(R.string.tag_forward));
			a(R.drawable.ic_action_forward_small);
			b(1);

		}

		@Override
		public void onClick(View v) {
			super.onClick(v);

			MailViewFragment mailFragment = getMailViewFragment();
			if (mailFragment != null) {
				mailFragment.forward();
			}
		}
	}
	
	@Log.LogConfig(logLevel = Log.Level.D, logTag = "FloatingMenuAction")
	public class MenuAnimationCallback implements ActionBarController.AnimatorProvider {
		private final Log log = Log.getLog(MenuAnimationCallback.class);
		private final int margin;

		public MenuAnimationCallback(Resources resources) {
			// Read once, as pixels, when the callback is created.
			margin = resources.getDimensionPixelSize(R.dimen.reply_menu_margin);
		}

		@Override
		public Animator getShowAnimator(int duration) {
			return ActionBarController.createAnimator(floatingMenu, getStartY(), getDistance(), duration);
		}

		@Override
		public Animator getHideAnimator(int duration) {
			// floatingMenu.b() is called before the hide animator is built.
			floatingMenu.b();
			return ActionBarController.createAnimator(floatingMenu, getEndY(), getDistance(), duration);
		}

		private float getDistance() {
			// For example, a 56 px button height and a 16 px margin give an end Y of 72 and a
			// distance of 72.
			return Math.abs(getEndY() - getStartY());
		}

		private float getStartY() {
			return 0;
		}

		private float getEndY() {
			// Uses the laid-out height, so before layout the end Y is just the margin.
			return replyAllButton.getHeight() + margin;
		}
	}
}
