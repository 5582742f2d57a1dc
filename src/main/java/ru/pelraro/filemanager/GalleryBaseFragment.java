/*
 * Base for grid gallery fragments: it loads gallery drawables and spacing from the activity theme
 * on attach, installs spacing and header/footer item decorations on a grid, and calls the
 * subclass's onLayoutReady once before the next draw after each resume. The hosting activity must
 * be a BaseBrowser and a MediaSelection, and a GalleryActivity when the header/footer decoration
 * computes its offsets. While resumed, the fragment listens to the activity's animation and
 * re-adds the spacing decoration on each frame so offsets are recomputed. Select-all presses from
 * the activity are routed to the subclass's onGalleryClick.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.Serializable;

import ru.filemanager.res.Styleables;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "BaseGridFragment")
public abstract class GalleryBaseFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

	/**
	 * Serializable so it can be stored in a Bundle; the three flags are fixed at construction.
	 */
	public static class GalleryParams implements Serializable {

		private final boolean showThumbnails;
		private final boolean showCheckboxes;
		private final boolean allowSelection;

		public GalleryParams(boolean showThumbnails, boolean showCheckboxes, boolean allowSelection) {
			this.showThumbnails = showThumbnails;
			this.showCheckboxes = showCheckboxes;
			this.allowSelection = allowSelection;
		}

		public boolean getShowThumbnails() {
			return showThumbnails;
		}

		public boolean getShowCheckboxes() {
			return showCheckboxes;
		}

		public boolean getAllowSelection() {
			return allowSelection;
		}
	}

	private static final Log LOG = Log.getLog(GalleryBaseFragment.class);

	/**
	 * Top padding of the first row and bottom padding of the last row; 0 unless the theme sets it.
	 */
	private int spacing = 0;

	protected Drawable placeholderDrawable;
	protected Drawable imagePlaceholder, videoPlaceholder, videoPlaceholderBackground;

	protected BitmapDrawable itemBackground;
	protected BitmapDrawable selectedItemBackground;
	protected Drawable dividerDrawable;

	private RecyclerView recyclerView;
	protected GalleryParams params;
	private SpacingDecoration spacingDecoration;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onGalleryClick();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Style attributes need the activity's theme, so they are read as soon as the fragment is
		// attached.
		loadStyleAttributes();
	}

	@Override
	public void onResume() {
		super.onResume();
		scheduleLayout();

		BaseBrowser activity = (BaseBrowser) getActivity();
		activity.addAnimationUpdateListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BaseBrowser activity = (BaseBrowser) getActivity();
		activity.removeAnimationUpdateListener(this);
	}

	protected void scheduleLayout() {
		final View view = getView();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removed first so that onLayoutReady runs once per scheduling, when view sizes
				// are known.
				view.getViewTreeObserver().removeOnPreDrawListener(this);

				onLayoutReady();
				return true;
			}
		});
		BaseBrowser activity = (BaseBrowser) getActivity();
		activity.getToolbarController().showToolbar(true, activity.getToolbarView());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Once the activity exists, registers the select-all handler on its MediaSelection and
		// refreshes its state.
		super.onActivityCreated(savedInstanceState);
		((MediaSelection)getActivity()).setSelectAllClickListener(clickListener);
		((MediaSelection)getActivity()).updateSelectionState();
	}

	private void loadStyleAttributes() {
		// obtain style atributes
		TypedArray a = null;
		try {
			a = getActivity().getTheme().obtainStyledAttributes(null, Styleables.GalleryTheme, 0, 0);
			// These casts require the theme to supply bitmap drawables for both item backgrounds.
			itemBackground = (BitmapDrawable) a.getDrawable(Styleables.GalleryTheme_itemBackground);
			placeholderDrawable = a.getDrawable(Styleables.GalleryTheme_placeholder);
			imagePlaceholder = a.getDrawable(Styleables.GalleryTheme_imagePlaceholder);
			videoPlaceholder = a.getDrawable(Styleables.GalleryTheme_videoPlaceholder);
			videoPlaceholderBackground = a.getDrawable(Styleables.GalleryTheme_videoPlaceholderBackground);
			selectedItemBackground = (BitmapDrawable) a.getDrawable(Styleables.GalleryTheme_selectedItemBackground);
			dividerDrawable = a.getDrawable(Styleables.GalleryTheme_divider);
			setSpacing(a.getDimensionPixelSize(Styleables.GalleryTheme_spacing, 0));
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	abstract protected void onLayoutReady();

	protected int getColumnWidth(int columnCount) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		// Integer division of the display width, ignoring spacing: 1080 pixels over 4 columns
		// gives 270.
		return displaySize.x / columnCount;
	}

	public abstract void onGalleryClick();

	private class GridDecoration extends RecyclerView.ItemDecoration {

		final GridLayoutManager layoutManager;
		final RecyclerView.Adapter<?> adapter;

		private GridDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
			this.layoutManager = layoutManager;
			this.adapter = adapter;
		}

		/**
		 * The last row holds count % spanCount items, or a full row when that is 0. Example: 10
		 * items in 3 columns leave 1, so only position 9 is last; 9 items leave 0, so positions 6
		 * to 8 are last.
		 */
		boolean isLastRow(int position) {
			int itemsLeftCount = adapter.getItemCount() % layoutManager.getSpanCount();
			itemsLeftCount = itemsLeftCount == 0 ? layoutManager.getSpanCount() : itemsLeftCount;
			return (adapter.getItemCount() - position) <= itemsLeftCount;
		}

		boolean isFirstRow(int position) {
			// Positions below the span count fill the first row.
			return position < layoutManager.getSpanCount();
		}
	}

	public class HeaderFooterDecoration extends GridDecoration {

		public HeaderFooterDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
			super(layoutManager, adapter);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			int position = parent.getChildViewHolder(view).getAdapterPosition();

			// RecyclerView adds up the insets from every decoration, so the first row's top ends
			// up as spacing plus header height.
			outRect.left = 0;
			outRect.top = isFirstRow(position) ? getTopOffset() : 0;
			outRect.right = 0;
			outRect.bottom = isLastRow(position) ? getBottomOffset() : 0;
		}

		protected int getTopOffset() {
			return ((GalleryActivity) getActivity()).getHeaderHeight();
		}

		protected int getBottomOffset() {
			return ((GalleryActivity) getActivity()).getFooterHeight();
		}
	}

	public class SpacingDecoration extends GridDecoration {

		public SpacingDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
			super(layoutManager, adapter);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			int position = parent.getChildViewHolder(view).getAdapterPosition();
			// Only vertical spacing is applied, above the first row and below the last, not
			// between rows.
			outRect.top = isFirstRow(position) ? spacing : 0;
			outRect.bottom = isLastRow(position) ? spacing : 0;
		}
	}

	protected void addGridDecorations(RecyclerView recyclerView, GridLayoutManager layoutManager,
									RecyclerView.Adapter adapter) {
		// Kept in a field so onAnimationUpdate can remove and re-add the same instance.
		spacingDecoration = new SpacingDecoration(layoutManager, adapter);
		recyclerView.addItemDecoration(spacingDecoration);
		recyclerView.addItemDecoration(new HeaderFooterDecoration(layoutManager, adapter));
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Depends on setRecyclerView and addGridDecorations having run; re-adding forces item
		// offsets to be recomputed.
		recyclerView.removeItemDecoration(spacingDecoration);
		recyclerView.addItemDecoration(spacingDecoration);
	}

}
