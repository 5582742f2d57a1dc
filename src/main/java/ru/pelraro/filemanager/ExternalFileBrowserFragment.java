/*
 * Lists the contents of one folder in a RecyclerView, directories first, and lets the user mark
 * plain files in a selection held by the hosting activity, while directory rows are handed to
 * onFileSelected. The activity must implement FileOpenListener and MediaSelection, cast in
 * onAttach, and be a FileBrowserActivity, cast in the view and resume code. onCreate resolves the
 * folder; onCreateView builds the list, restores scrolling, registers the select-all handler and
 * calls loadFiles; onResume and onPause add and remove the scroll checker and animation listener.
 * FileListAdapter binds rows from a File array, and DividerDecoration pads the list ends and
 * outlines runs of selected rows.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ru.filemanager.res.Dimens;
import ru.filemanager.res.FileTypeIds;
import ru.filemanager.res.Layouts;
import ru.filemanager.res.Styleables;
import ru.filemanager.res.ViewIds;
import ru.pelraro.filemanager.media.ExcludedPaths;
import ru.pelraro.filemanager.models.DefaultFileTypeResolver;
import ru.pelraro.filemanager.models.FileCategory;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

	private static final Log LOG = Log.getLog(ExternalFileBrowserFragment.class);


	/**
	 * Both this and selectionStore are set from the hosting activity in onAttach, so they are null
	 * before attachment.
	 */
	protected FileOpenListener<String> openListener;
	protected FileListAdapter adapter;
	protected MediaSelection<String> selectionStore;
	/**
	 * Storage roots by name; setFolder and loadFiles look up the "sdCard" entry and treat more
	 * than one root as the cue to show a virtual "/" listing.
	 */
	protected final Map<String, File> storageRoots = ExcludedPaths.getStorageRoots();
	protected View emptyView;
	private String currentFolder;
	private int dirItemLayoutId;
	private int fileItemLayoutId;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ActionBarController.ScrollStateChecker scrollStateChecker;
	private DividerDecoration dividerDecoration;
	/**
	 * True when the next select-all press should select; flipped after each press and reset to
	 * true by any single toggle.
	 */
	private boolean selectAll = true;
	private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Selecting adds only plain files not yet selected and skips directories; deselecting
			// clears every entry, directories included. Example: with three files, one press
			// selects all three and sets the flag false, and the next press clears them and sets
			// it true.
			for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
				File file = adapter.getFile(i);
				if (file.isFile() && selectAll && !selectionStore.isSelected(file.getAbsolutePath())) {
					selectionStore.setSelected(file.getAbsolutePath(), true);
				} else if(!selectAll){
					selectionStore.setSelected(file.getAbsolutePath(), false);
				}
			}
			selectAll = !selectAll;
			// Rebinds so checkboxes and selection dividers show the new state before the activity
			// refreshes its own controls.
			adapter.notifyDataSetChanged();
			selectionStore.updateSelectionState();
		}
	};

	/**
	 * The folder path travels in the arguments Bundle so it survives recreation; null means the
	 * default chosen by setFolder.
	 */
	public static ExternalFileBrowserFragment newInstance(String initialFolderPath) {
		ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();
		Bundle args = new Bundle();
		args.putString("extra_folder_path", initialFolderPath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Removing and re-adding makes RecyclerView recompute item offsets, so it picks up header
		// and footer heights that change while the activity animates.
		recyclerView.removeItemDecoration(dividerDecoration);
		recyclerView.addItemDecoration(dividerDecoration);
	}

	protected void onFileSelected(File clickedFile) {
		openListener.open(clickedFile.getAbsolutePath());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_folder", currentFolder);
		// Read back in onCreateView after the layout manager has been rebuilt.
		outState.putInt("first_visibile_position", layoutManager.findFirstVisibleItemPosition());
	}

	protected void setFolder(String folderPath) {
		// With no path and more than one storage root, "/" denotes the virtual root listing. With
		// no path and at most one root, the "sdCard" root's absolute path is used; a given path is
		// kept as is.
		if (folderPath == null && storageRoots.size() > 1) {
			currentFolder = "/";
		} else {
			if (folderPath == null) {
				currentFolder = storageRoots.get("sdCard").getAbsolutePath();
			} else {
				currentFolder = folderPath;
			}
		}
	}

	protected void loadThemeAttributes() {
		// obtain style atributes
		TypedArray a = null;
		try {
			// Needs the activity theme, so this runs only while attached; the default layouts
			// apply when the theme does not set the item layouts.
			a = getActivity().getTheme().obtainStyledAttributes(null, Styleables.FileBrowserTheme, 0, 0);
			fileItemLayoutId = a.getResourceId(Styleables.FileBrowserTheme_fileItemLayout, Layouts.file_item);
			dirItemLayoutId = a.getResourceId(Styleables.FileBrowserTheme_directoryItemLayout, Layouts.directory_item);
		} finally {
			if (a != null) {
				// Recycling in finally releases the TypedArray even if a lookup throws.
				a.recycle();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The saved folder is then overwritten, because setFolder runs in both branches below.
			currentFolder = savedInstanceState.getString("current_folder");
		}
		Bundle arguments = getArguments();
		if (arguments != null) {
			setFolder(getArguments().getString("extra_folder_path"));
		} else {
			setFolder(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requires getView() to be non-null, which holds here because onResume follows
		// onCreateView.
		scheduleLayout();

		FileBrowserActivity activity = (FileBrowserActivity) getActivity();
		// getScrollListener returns the cached checker, so onPause removes the same instance it
		// adds here.
		activity.getToolbarCallbacks().addScrollStateChecker(getScrollListener());
		activity.addAnimationUpdateListener(this);
	}

	protected void scheduleLayout() {
		final View view = getView();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removing itself first makes this a one-shot hook for the next frame.
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				// Rebinds every row once layout sizes are known.
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		BaseBrowser activity = (BaseBrowser) getActivity();
		activity.getToolbarController().showToolbar(true, activity.getToolbarView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FileBrowserActivity activity = ((FileBrowserActivity) getActivity());
		// Tells the activity which folder is shown before any listing is loaded.
		activity.setCurrentFolder(currentFolder);


		View view = inflater.inflate(Layouts.file_browser_fragment, container, false);

		loadThemeAttributes();
		// This local shadows the field; setupRecyclerView stores it there, so this.recyclerView
		// below is the same view.
		RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
		setupRecyclerView(recyclerView);

		emptyView = view.findViewById(ViewIds.empty_view);

		// Must exist before loadFiles, which calls adapter.setFiles; it starts with zero items.
		adapter = new FileListAdapter(getActivity(), null);
		this.recyclerView.setAdapter(adapter);

		if(savedInstanceState != null) {
			// Only the adapter position is restored, not the pixel offset within that row.
			int firstVisibilePosition = savedInstanceState.getInt("first_visibile_position");
			layoutManager.scrollToPosition(firstVisibilePosition);
		}


		// Registers this fragment's select-all handler with the activity and refreshes its
		// controls; loadFiles then decides whether select-all is available.
		selectionStore.setSelectAllClickListener(selectAllClickListener);
		selectionStore.updateSelectionState();

		loadFiles();

		return view;
	}

	protected void setupRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		layoutManager = new LinearLayoutManager(getActivity());
		// Cleared so that getScrollListener builds a new checker bound to this layout manager and
		// the current adapter.
		scrollStateChecker = null;
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		dividerDecoration = new DividerDecoration();
		this.recyclerView.addItemDecoration(dividerDecoration);

		ActionBarController.ToolbarCallbacks toolbarCallbacks = ((FileBrowserActivity) getActivity()).getToolbarCallbacks();
		// Forwards scroll events to the activity's toolbar callbacks.
		this.recyclerView.setOnScrollListener(new ActionBarFactory.ScrollListener(getActivity(), toolbarCallbacks));
	}

	protected int getHeaderHeight() {
		return ((FileBrowserActivity) getActivity()).getHeaderHeight();
	}

	protected int getFooterHeight() {
		return ((FileBrowserActivity) getActivity()).getFooterHeight();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unchecked casts: an activity that lacks these interfaces fails here with
		// ClassCastException.
		openListener = (FileOpenListener<String>) activity;
		selectionStore = (MediaSelection<String>) activity;
	}

	/**
	 * This is created with the layoutManager and adapter current at the first call after the view
	 * is created, then reused until the view is recreated.
	 */
	private ActionBarController.ScrollStateChecker getScrollListener() {
		if (scrollStateChecker == null) {
			scrollStateChecker = new BaseBrowser.ScrollChecker(layoutManager, adapter);
		}
		return scrollStateChecker;
	}

    @Override
    public void onPause() {
	    super.onPause();
	    FileBrowserActivity activity = (FileBrowserActivity) getActivity();
	    // Removes the same cached checker instance that onResume registered.
	    activity.getToolbarCallbacks().removeScrollStateChecker(getScrollListener());
	    activity.removeAnimationUpdateListener(this);
    }

    protected void loadFiles() {
		File parent;
		File[] files = null;
		// For "/" with several roots, the roots are listed unsorted and the method returns before
		// the empty view and select-all availability are touched.
		if (currentFolder.equalsIgnoreCase("/")) {
			if (storageRoots.size() > 1) {
				files = storageRoots.values().toArray(new File[storageRoots.size()]);
				adapter.setFiles(files);
				return;
			} else {
				parent = storageRoots.get("sdCard");
			}
		} else {
			parent = new File(currentFolder);
		}
		// listFiles returns null when parent is not a directory or cannot be read; that counts as
		// empty.
		files = parent.listFiles();
		if (files == null || files.length == 0) {
			emptyView.setVisibility(View.VISIBLE);
			// With nothing to select, the activity's select-all control is disabled.
			selectionStore.setSelectAllAvailable(false);

		} else {
			emptyView.setVisibility(View.GONE);
			Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareFiles((File) lhs, (File) rhs);
				}

				public int compareFiles(File file1, File file2) {
					// Directories sort before files, and File.compareTo orders by path within each
					// group. Example: [b.txt, c, a], where c and a are directories, becomes [a, c,
					// b.txt].
					if (file1.isDirectory() && !file2.isDirectory()) {
						return -1;
					} else if (!file1.isDirectory() && file2.isDirectory()) {
						return 1;
					} else {
						return file1.compareTo(file2);
					}
				}
			});
			adapter.setFiles(files);
			// Select-all is offered only when at least one entry is a plain file, since directory
			// rows cannot be selected.
			selectionStore.setSelectAllAvailable(containsFile(files));
		}
	}

	private boolean containsFile(File[] files) {
		boolean contains = false;
		// Stops at the first plain file; an empty array yields false.
		for(File file : files) {
			if(file.isFile()) {
				contains = true;
				break;
			}
		}
		return contains;
	}


	@Log.LogConfig(logLevel = Log.Level.V, logTag = "FileListCursorAdapter")
	protected class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The pattern gives day, abbreviated month, year and 24-hour time for each file's details
		 * line.
		 */
		protected final SimpleDateFormat dateFormat;
		protected LayoutInflater inflater;
		/**
		 * May be null, which every accessor treats as an empty list.
		 */
		protected File[] files;
		private DefaultFileTypeResolver fileTypeResolver;

		public FileListAdapter(Context context, File[] files) {
			this.dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
			setFiles(files);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fileTypeResolver = new DefaultFileTypeResolver();
		}

		public void setFiles(File[] files) {
			this.files = files;

			// Both branches notify the same way, so a null array simply empties the list.
			if (files == null) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			return files == null ? 0 : files.length;
		}

		public File getFile(int position) {
			return files != null ? files[position] : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids come from File.hashCode, which depends on the path; 0 when there is no array.
			return files != null ? files[position].hashCode() : 0;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			// View type 1 is a directory and 0 is anything else, matching getItemViewType, which
			// produces no other value.
			switch (viewType) {
				case 0:
					viewHolder = new FileItemViewHolder(parent);
					break;
				case 1:
					viewHolder = new DirectoryItemViewHolder(parent);
					break;
			}
			return viewHolder;
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			switch (holder.getItemViewType()) {
				case 0:
					bindFileItem((FileItemViewHolder) holder, position);
					break;
				case 1:
					bindDirectoryItem((DirectoryItemViewHolder) holder, position);
					break;
			}
		}

		private void bindFileItem(final FileItemViewHolder holder, final int position) {
			File file = getFile(position);
			// File.lastModified gives milliseconds for dateFormat; the details line reads as the
			// formatted size, a comma, then the date.
			String date = dateFormat.format(file.lastModified());
			holder.nameView.setText(file.getName());
			holder.detailsView.setText(ExcludedPaths.formatSize(file.length()) + ", " + date);

			// The listener captures the bound position; toggleSelection triggers a full rebind,
			// which attaches a fresh listener.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelection(holder, position);
				}
			});

			// The checkbox view also carries the file-type icon.
			setFileIcon(holder.checkBox, file);

			// The checkbox, container and row all mirror the selection store, so a recycled row
			// takes the state of its new file.
			boolean shouldSetAsChecked = isSelected(position);
			holder.checkBox.setChecked(shouldSetAsChecked);

			holder.checkContainer.setSelected(shouldSetAsChecked);
			((CheckableLinearLayout)holder.itemView).setChecked(shouldSetAsChecked);
		}

		private boolean isSelected(final int position) {
			File file = getFile(position);
			// Selection is keyed by absolute path, the same key every setSelected call here uses.
			return selectionStore.isSelected(file.getAbsolutePath());
		}

		private void bindDirectoryItem(final DirectoryItemViewHolder holder, int position) {
			holder.nameView.setText(getFile(position).getName());
		}

		@Override
		public int getItemViewType(int position) {
			// Queries the filesystem on each call; 1 means directory and 0 anything else.
			return files[position].isDirectory() ? 1 : 0;
		}

		private void setFileIcon(ImageView imageView, File file) {
			// Only names with a dot after the first character get a type icon, and the extension
			// keeps its dot. Example: "photo.jpg" yields ".jpg" and "a.tar.gz" yields ".gz", while
			// ".nomedia" and "README" get the default icon.
			int ext = file.getName().lastIndexOf(".");
			String extension;
			if (ext > 0) {
				extension = file.getName().substring(ext);
				FileCategory fileCategory = (FileCategory) fileTypeResolver.getFileType(extension, getActivity());
				imageView.setImageResource(fileCategory.getIconResId());
			} else {
				imageView.setImageResource(FileTypeIds.default_file_icon);
			}
		}

		private void toggleSelection(final FileItemViewHolder holder, final int position) {
			if (isSelected(position)) {
				holder.checkBox.setChecked(false);
				selectionStore.setSelected(files[position].getAbsolutePath(), false);
			} else {
				holder.checkBox.setChecked(true);
				selectionStore.setSelected(files[position].getAbsolutePath(), true);
			}
			// Any single change resets select-all, so the next press selects again.
			selectAll = true;
			// A full rebind also refreshes the divider drawing around neighbouring selected rows.
			adapter.notifyDataSetChanged();
			selectionStore.updateSelectionState();
		}

		private class FileItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			View checkContainer;
			CheckableImageView checkBox;
			TextView nameView;
			TextView detailsView;

			public FileItemViewHolder(ViewGroup parent) {
				super(inflater.inflate(fileItemLayoutId, parent, false));
				itemView.setOnClickListener(this);
				checkContainer = itemView.findViewById(ViewIds.check_container);
				checkBox = (CheckableImageView) itemView.findViewById(ViewIds.check_box);
				nameView = (TextView) itemView.findViewById(ViewIds.file_name);
				detailsView = (TextView) itemView.findViewById(ViewIds.file_details);
			}

			@Override
			public void onClick(View v) {
				// Guards against NO_POSITION (-1), which is returned while the row is being
				// removed or the adapter has pending changes.
				int pos = getAdapterPosition();
				if (pos >= 0) {
					String selectedFile = adapter.getFile(pos).getAbsolutePath();
					boolean selected = selectionStore.isSelected(selectedFile);
					selectionStore.setSelected(selectedFile, !selected);
					selectAll = true;
					adapter.notifyDataSetChanged();
					selectionStore.updateSelectionState();
				}
			}
		}

		protected class DirectoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			ImageView iconView;
			TextView nameView;

			public DirectoryItemViewHolder(ViewGroup parent) {
				super(inflater.inflate(dirItemLayoutId, parent, false));
				itemView.setOnClickListener(this);

				iconView = (ImageView) this.itemView.findViewById(ViewIds.directory_icon);
				nameView = (TextView) this.itemView.findViewById(ViewIds.directory_name);
			}

			@Override
			public void onClick(View v) {
				int pos = getAdapterPosition();
				// With the same guard, directory rows hand their File to onFileSelected, which
				// subclasses may override.
				if (pos >= 0) {
					File clickedFile = adapter.getFile(pos);
					onFileSelected(clickedFile);
				}
			}
		}
	}

	private class DividerDecoration extends RecyclerView.ItemDecoration {

		/**
		 * Resources are read when the decoration is constructed, so it has to be created while the
		 * fragment is attached.
		 */
		private final Drawable topDivider = getResources().getDrawable(FileTypeIds.top_divider);
		private final Drawable bottomDivider = getResources().getDrawable(FileTypeIds.bottom_divider);
		private final int dividerHeight = getResources().getDimensionPixelSize(Dimens.divider_height);

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			// The first item gets header-height top padding and the last item footer-height bottom
			// padding; with a single item only the header branch applies. Other rows keep the zero
			// offsets set by super.
			if (isFirstItem(view, parent)) {
				outRect.top = getHeaderHeight();
				outRect.bottom = 0;
			} else if (isLastItem(view, parent)) {
				outRect.top = 0;
				outRect.bottom = getFooterHeight();
			}
		}

		private boolean isLastItem(View view, RecyclerView parent) {
			int position = parent.getChildViewHolder(view).getAdapterPosition();
			return position == parent.getAdapter().getItemCount() - 1;
		}

		private boolean isFirstItem(View view, RecyclerView parent) {
			int position = parent.getChildViewHolder(view).getAdapterPosition();
			return position == 0;
		}

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDrawOver(c, parent, state);

			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				drawDividers(c, parent, child);
			}
		}

		private void drawDividers(Canvas c, RecyclerView parent, View child) {
			FileListAdapter listAdapter = (FileListAdapter) parent.getAdapter();
			int position = parent.getChildAdapterPosition(child);

			// Excludes rows without an adapter position (-1) and the last item.
			boolean shouldDraw = position >= 0 && position < (parent.getAdapter().getItemCount() - 1);
			// A run of selected rows gets one top divider on its first row and one bottom divider
			// on its last. Example: with rows 2, 3 and 4 selected, the top divider is drawn on 2
			// and the bottom on 4.
			if (shouldDraw && listAdapter.isSelected(position)) {
				if (!isPreviousSelected(listAdapter, position)) {
					topDivider.setBounds(child.getLeft(), child.getTop(),
							child.getRight(), child.getTop() + dividerHeight);
					topDivider.draw(c);
				}
				if (!isNextSelected(listAdapter, position)) {
					bottomDivider.setBounds(child.getLeft(), child.getBottom() - dividerHeight,
							child.getRight(), child.getBottom());
					bottomDivider.draw(c);
				}
			}
		}

		private boolean isNextSelected(FileListAdapter listAdapter, int position) {
			// The bounds check keeps position + 1 inside the array.
			return position < listAdapter.getItemCount() - 1 && listAdapter.isSelected(position + 1);
		}

		private boolean isPreviousSelected(FileListAdapter listAdapter, int position) {
			return position > 0 && listAdapter.isSelected(position - 1);
		}
	}
}
