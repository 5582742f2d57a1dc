/*
 * The shared activity of the file and gallery browsers. onCreate inflates the layout, installs the
 * toolbar as the action bar and builds an ActionBarController over the content, so scrolling can
 * show and hide the toolbar. Lists shown inside use getHeaderHeight and getFooterHeight for the
 * space they must leave, and register animation listeners to follow the toolbar. They change the
 * selection through MediaSelection and then call updateSelectionState. The done button hands the
 * selection set to onSelectionDone.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.app.R;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.util.log.Log;

/**
 * A browser screen: its list lies under a toolbar that slides away while the list scrolls and
 * over a footer with the select-all and attach buttons. The activity keeps what the user picks,
 * so the selection outlives the lists of single folders.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "BaseBrowser")
public abstract class BaseBrowser<T> extends ActionBarActivity implements MediaSelection<T> {

	private static final Log LOG = Log.getLog(BaseBrowser.class);

	/**
	 * Milliseconds for which the list offsets follow the toolbar after it is shown or hidden.
	 */
	private static final int TOOLBAR_ANIMATION_DURATION = 200;

	/**
	 * A LinkedHashSet keeps the order of picking and ignores a second pick of an equal entry, so
	 * entries need consistent equals and hashCode, as MediaObjectInfo has.
	 */
	private final Set<T> selection = new LinkedHashSet<>();
	/**
	 * Every listener is added to each new animator. Duplicates are refused, so a listener
	 * registered twice is not run twice per frame.
	 */
	private final List<ValueAnimator.AnimatorUpdateListener> animationUpdateListeners = new ArrayList<>();
	private Toolbar toolbar;
	private View footer;
	private Button selectAllButton;
	private Button doneButton;
	private ActionBarController toolbarController;
	private final ActionBarController.ToolbarCallbacks toolbarCallbacks = new ActionBarController.ActionBarCallbacksBase() {
		@Override
		public void onActionBarVisibilityChanged(boolean visible) {
			// Depends on toolbarController having been set in onCreate before any visibility
			// change arrives.
			toolbarController.updateActionBar(visible, true);
			// The lists' header offset is the toolbar's visible height, so they follow it while
			// it slides.
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(TOOLBAR_ANIMATION_DURATION);
			// Each change gets a fresh animator that takes the listeners registered at this
			// moment.
			for (ValueAnimator.AnimatorUpdateListener listener : animationUpdateListeners) {
				animator.addUpdateListener(listener);
			}
			animator.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_activity);
		toolbar = (Toolbar) findViewById(R.id.browser_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must exist before any list asks for the header height, which is read from it.
		toolbarController = ActionBarFactory.create(findViewById(R.id.browser_content), toolbar, true);
		footer = findViewById(R.id.browser_footer);
		selectAllButton = (Button) findViewById(R.id.browser_select_all);
		doneButton = (Button) findViewById(R.id.browser_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The live set is passed, not a copy.
				onSelectionDone(selection);
			}
		});
		// Sets the attach button for the selection, which is empty at this point.
		updateSelectionState();
	}

	/**
	 * Hands the picked entries back to the screen that opened the browser.
	 */
	protected abstract void onSelectionDone(Set<T> selection);

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves like back, so it first pops any folder opened with addToBackStack before
		// leaving the screen.
		onBackPressed();
		return true;
	}

	public ActionBarController getToolbarController() {
		return toolbarController;
	}

	public View getToolbarView() {
		return toolbar;
	}

	public ActionBarController.ToolbarCallbacks getToolbarCallbacks() {
		return toolbarCallbacks;
	}

	/**
	 * Read from the controller on every call rather than cached, so it follows the toolbar's
	 * current state.
	 */
	public int getHeaderHeight() {
		return toolbarController.getVisibleToolbarHeight();
	}

	public int getFooterHeight() {
		// Zero until the footer has been laid out.
		return footer.getHeight();
	}

	public void addAnimationUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
		if (!animationUpdateListeners.contains(listener)) {
			animationUpdateListeners.add(listener);
		}
	}

	public void removeAnimationUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
		animationUpdateListeners.remove(listener);
	}

	@Override
	public boolean isSelected(T item) {
		return selection.contains(item);
	}

	@Override
	public void setSelected(T item, boolean selected) {
		// Does not refresh the button; callers follow with updateSelectionState.
		if (selected) {
			selection.add(item);
		} else {
			selection.remove(item);
		}
	}

	public void clearSelection() {
		// Like setSelected, this leaves the button as it was until updateSelectionState is called.
		selection.clear();
	}

	/**
	 * The attach button counts the picked entries and is enabled once there is one.
	 */
	@Override
	public void updateSelectionState() {
		// browser_attach takes the count as its format argument; three picks show 3 and enable the
		// button.
		doneButton.setText(getString(R.string.browser_attach, selection.size()));
		doneButton.setEnabled(!selection.isEmpty());
	}

	@Override
	public void setSelectAllClickListener(View.OnClickListener listener) {
		selectAllButton.setOnClickListener(listener);
	}

	@Override
	public void setSelectAllAvailable(boolean available) {
		selectAllButton.setEnabled(available);
	}

	/**
	 * Scrolling may hide the toolbar only when the list does not fit on the screen, so a short
	 * list never loses it.
	 */
	public static class ScrollChecker implements ActionBarController.ScrollStateChecker {

		private final LinearLayoutManager layoutManager;
		private final RecyclerView.Adapter<?> adapter;

		public ScrollChecker(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
			this.layoutManager = layoutManager;
			this.adapter = adapter;
		}

		@Override
		public boolean shouldToggleToolbar() {
			// Allows toggling when the first item is not fully shown at the top or the last is not
			// fully shown at the bottom. With 10 items and 0 to 9 fully visible it gives false;
			// with 0 to 6 visible, 6 < 9 gives true. An empty adapter gives -1 > 0 and -1 < -1,
			// both false.
			return layoutManager.findFirstCompletelyVisibleItemPosition() > 0
					|| layoutManager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount() - 1;
		}
	}

	public static class GridStateChecker extends ScrollChecker {

		/**
		 * A GridLayoutManager is a LinearLayoutManager, so the same check applies, counting
		 * positions by item, not by row.
		 */
		public GridStateChecker(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
			super(layoutManager, adapter);
		}
	}
}
