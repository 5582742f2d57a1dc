/*
 * Shows the images and videos of one chosen folder, which may span several MediaStore buckets, as
 * a selectable grid. Two cursor loaders query the image and video tables separately. Each finished
 * load merges both results into one list sorted by date and hands it to the grid adapter.
 * Thumbnails for the visible range plus a few rows ahead are decoded on an AsyncTask and stored in
 * a cache shared by the hosting activity. They are pushed to every image view registered under the
 * item's id. The host activity also acts as the selection. onAttach must supply the cache,
 * selection and layout ids before onCreateView builds the layout manager and adapter, which
 * onResume and the loaders then rely on.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.app.R;
import ru.pelraro.filemanager.media.BitmapThumbDrawable;
import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.MultiValueMap;
import ru.pelraro.filemanager.media.ThumbData;
import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.models.ThumbResult;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.uikit.actionbar.ActionBarController.ScrollStateChecker;
import ru.pelraro.uikit.actionbar.ActionBarController.ToolbarCallbacks;
import ru.pelraro.util.log.Log;

@SuppressWarnings("unchecked")
@Log.LogConfig(logLevel = Log.Level.V, logTag = "GalleryBrowserMediaFragment")
public class GalleryBrowserMediaFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Log log = Log.getLog(GalleryBrowserMediaFragment.class);

    /**
     * Set by the caller through setFolder, or restored from saved state; its bucket ids drive both
     * queries and its name becomes the title.
     */
    private GalleryFoldersFragment.MediaFolderData folder;
    private GridLayoutManager layoutManager;
    private ThumbCache thumbCache;
    private MediaGridAdapter adapter;
    private MediaSelection<MediaObjectInfo> selection;

    private int containerLayoutRes;
    private int itemLayoutRes;

    /**
     * The latest wrapped cursor of each kind; both stay null until their loader delivers, so
     * refreshGallery can merge whatever has arrived so far.
     */
    private MediaCursor imageData;
    private MediaCursor videoData;
    private BaseBrowser.GridStateChecker scrollListener;
    private GalleryBaseFragment.SpacingDecoration spacingDecoration;
    /**
     * One id can map to several image views, because recycled views are added again under each new
     * id without leaving the old one; thumbnail delivery therefore rechecks each view's tag.
     */
    private final MultiValueMap<Object, CropCenterAndRotateImageView> thumbViews = new MultiValueMap<>();
    /**
     * At most one thumbnail task is kept; a new request with interrupt set replaces it, and
     * onDestroy cancels it.
     */
    private AsyncTask<Void, ThumbResult, Void> thumbTask;

    private static final int ID_LOADER_IMAGE_ALBUM = 100;
    private static final int ID_LOADER_VIDEO_ALBUM = 200;
    /**
     * The last range passed on to loadThumbs; -1 means no request yet, so the first real range
     * never matches.
     */
    private int lastFirstPosition = -1;
    private int lastVisibleCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the folder after recreation; on a fresh start it must already have been set
        // through setFolder.
        if (savedInstanceState != null) {
            folder = savedInstanceState.getParcelable("folder");
        }
    }

    /**
     * Registers the grid's scroll checker with the toolbar while resumed; onPause removes the same
     * instance, which is why getScrollListener caches it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_as_up);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(folder.name);
            ((GalleryActivity) getActivity()).setSelectionEnabled(isSelectionAllowed());
        }
        ((BaseBrowser)getActivity()).getToolbarCallbacks().addScrollStateChecker(getScrollListener());

    }

    /**
     * Created once, on first use, with the layout manager and adapter from onCreateView, so it
     * must not be called before the view exists.
     */
    private ScrollStateChecker getScrollListener(){
        if (scrollListener == null){
            scrollListener = new BaseBrowser.GridStateChecker(layoutManager, adapter);
        }
        return scrollListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser)getActivity()).getToolbarCallbacks().removeScrollStateChecker(getScrollListener());
    }

    @Override
    protected void onLayoutReady() {
        adapter.notifyDataSetChanged();
    }

    /**
     * With no params at all, selection is allowed by default.
     */
    public boolean isSelectionAllowed() {
        return params == null || params.getAllowSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("folder", folder);
    }

    public void setFolder(GalleryFoldersFragment.MediaFolderData folder) {
        this.folder = folder;
    }

    public void setThumbCache(ThumbCache thumbCache) {
        this.thumbCache = thumbCache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Params are read here rather than in onCreate, so they are set before any loader callback
        // checks them.
        if (getArguments() != null) {
            params = (GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }

        View rootView = inflater.inflate(containerLayoutRes, container, false);

        setRecyclerView((RecyclerView)rootView.findViewById(R.id.media_recycler_view));

        // The column count is derived from the item size dimension, which covers the image and its
        // spacing.
        int imageAndSpacingSizePx = getResources().getDimensionPixelSize(R.dimen.media_item_size);
        int spanCount = getColumnWidth(imageAndSpacingSizePx);

        layoutManager = new GridLayoutManager(getActivity(), spanCount);

        getRecyclerView().setLayoutManager(layoutManager);

        adapter = new MediaGridAdapter(getActivity());

        spacingDecoration = new GalleryBaseFragment.SpacingDecoration(layoutManager, adapter);

        addGridDecorations(getRecyclerView(), layoutManager, adapter);

        getRecyclerView().setAdapter(adapter);

        final ToolbarCallbacks toolbarCallbacks = ((BaseBrowser)getActivity()).getToolbarCallbacks();
        // Each scroll event asks for thumbnails of the visible range; reloadThumbs drops repeats
        // of the same range. The count passed is last minus first, so rows 6 to 17 give 11.
        getRecyclerView().setOnScrollListener(new ActionBarFactory.ScrollListener(getActivity(), toolbarCallbacks) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                reloadThumbs(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition() -
                        layoutManager.findFirstVisibleItemPosition());
            }
        });

        return rootView;
    }

    /**
     * Skips a range equal to the last one, builds the preload slice and starts a new thumbnail
     * task that cancels the previous one. A null slice means the grid is empty; the last range is
     * then left unchanged, so the same range is retried once items arrive.
     */
    private void reloadThumbs(int firstVisibleItemPosition, int visibleItemCount) {
        log.debug("GalleryBrowserMediaFragment:reloadThumbs start");
        if (firstVisibleItemPosition == lastFirstPosition && visibleItemCount == lastVisibleCount){
            log.debug("GalleryBrowserFoldersFragment:reloadThumbs start old request. Stop.");
            return;
        }
        final List<MediaObjectInfo> preloadList = adapter.getPreloadRange(firstVisibleItemPosition, visibleItemCount);
        if (preloadList == null) {
            return;
        }
        // Stored only after a non-empty slice, so a range asked for while the grid was empty is
        // not treated as handled.
        lastFirstPosition = firstVisibleItemPosition;
        lastVisibleCount = visibleItemCount;
        loadThumbs(getActivity(), preloadList.toArray(new MediaObjectInfo[0]), new ThumbCallback() {
            @Override
            public void onThumbLoaded(ThumbResult thumb) {
                // Every view bound to this id gets the bitmap and its rotation. Null entries in
                // the set, and views now bound to another item, are skipped.
                final Set<CropCenterAndRotateImageView> views = thumbViews.get(thumb.getId());
                if (views != null) {
                    for (CropCenterAndRotateImageView thumbView : views) {
                        // Compares string forms, so the Long tag set in bindItem matches the
                        // result id whatever its boxed type.
                        if (thumbView != null && String.valueOf(thumbView.getTag(R.id.media_thumb))
                                .equals(String.valueOf(thumb.getId()))) {
                            thumbView.setImageBitmap(thumb.getBitmap());
                            thumbView.setImageRotation(thumb.getRotation());
                        }
                    }
                }
            }

            // Runs only when the task finishes without being cancelled, so an interrupted batch
            // does not trigger this redraw.
            @Override
            public void onAllThumbsLoaded() {
                getRecyclerView().invalidate();
            }
        }, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Takes the shared cache and the selection from the activity, and reads the layout ids
        // before onCreateView inflates with them.
        setThumbCache(((GalleryActivity) activity).getThumbCache());
        selection = (MediaSelection<MediaObjectInfo>) activity;
        loadStyleAttributes();
    }

    /**
     * Theme attributes may replace the fragment and item layouts; without them the built-in
     * gallery layouts are used. The typed array is recycled even if a lookup throws.
     */
    private void loadStyleAttributes() {
        final Resources.Theme theme = getActivity().getTheme();
        final TypedArray typedArray = theme.obtainStyledAttributes(null, R.styleable.GalleryMedia, 0, 0);
        try {
            containerLayoutRes = typedArray.getResourceId(R.styleable.GalleryMedia_layout, R.layout.gallery_media_fragment);
            itemLayoutRes = typedArray.getResourceId(R.styleable.GalleryMedia_itemLayout,
                    R.layout.gallery_media_item);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // Builds one IN clause over all bucket ids of the folder: ids 5 and 9 give "bucket_id IN
        // (5,9)".
        final StringBuilder bucketFilter = new StringBuilder(Images.Media.BUCKET_ID)
                .append(" IN (");
        for (Long id : folder.bucketIds) {
            bucketFilter.append(id).append(",");
        }
        // Cuts the trailing comma left by the loop.
        bucketFilter.setLength(bucketFilter.length() - 1);
        bucketFilter.append(")");

        switch (i) {
            case ID_LOADER_IMAGE_ALBUM:

                final String[] projectionImg = {Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
                        Images.Media.DATE_TAKEN, Images.Media._ID, Images.Media.DATA, Images.Media.MIME_TYPE,
                        Images.Media.DATE_MODIFIED};

                return new CursorLoader(getActivity(), Images.Media.EXTERNAL_CONTENT_URI, projectionImg, bucketFilter.toString(),
                        null, null);
            case ID_LOADER_VIDEO_ALBUM:

                final String[] projectionVid = {Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME,
                        Video.Media.DATE_TAKEN, Video.Media._ID, Video.Media.DATA, Video.Media.MIME_TYPE,
                        Video.Media.DATE_MODIFIED};
                // The same clause, built from the image column name, is used for videos, since
                // both tables use the same bucket column name.
                return new CursorLoader(getActivity(), Video.Media.EXTERNAL_CONTENT_URI, projectionVid, bucketFilter.toString(),
                        null, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Either loader can finish first; each arrival rebuilds the grid from both cursors, so
        // images alone may show briefly before videos are merged in. When params turn thumbnails
        // off, the cursor is not kept and the grid stays empty.
        switch (loader.getId()){
            case ID_LOADER_IMAGE_ALBUM:
                if (params == null || params.getShowThumbnails()) {
                    imageData = new MediaCursor(getActivity(), data);
                    refreshGallery();
                }
                break;
            case ID_LOADER_VIDEO_ALBUM:
                if (params == null || params.getShowThumbnails()) {
                    videoData = new MediaCursor(getActivity(), data);
                    refreshGallery();
                }
                break;
            default:
        }
    }

    /**
     * Rebuilds the whole list on every load and sorts it newest first across both kinds, so images
     * and videos interleave by date.
     */
    private void refreshGallery() {
        final ArrayList<MediaObjectInfo> infos = new ArrayList<>();
        collectItems(imageData, infos, false);
        collectItems(videoData, infos, true);
        Collections.sort(infos,new DateComparator());
        adapter.setItems(infos);
        // The list has changed, so the last range is forgotten and the fixed count of 20 is always
        // requested from the first visible row.
        lastFirstPosition = -1;
        lastVisibleCount = -1;
        reloadThumbs(layoutManager.findFirstVisibleItemPosition(), 20);
    }

    private void collectItems(MediaCursor data, List<MediaObjectInfo> infos, boolean isVideo) {
        if (data != null) {
            // An empty or unrewindable cursor adds nothing; rows that fail to convert are skipped
            // rather than added as null.
            if (!data.rewind() || !data.hasData()) {
                return;
            }
            do {
                final MediaObjectInfo item = data.toMediaObjectInfo(isVideo);
                if (item != null) {
                    infos.add(item);
                }
            } while (data.advance());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing items makes the item count zero and makes getPreloadRange return null, so no
        // thumbnails are requested.
        adapter.setItems(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses an existing loader with the same id, so restarting the fragment
        // redelivers cached results instead of querying again.
        getLoaderManager().initLoader(ID_LOADER_IMAGE_ALBUM, null, this);
        getLoaderManager().initLoader(ID_LOADER_VIDEO_ALBUM, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbTask != null) {
            // Cancels with interruption, unlike the soft cancel used between requests, since no
            // later task will replace it.
            thumbTask.cancel(true);
        }
    }

    public MediaSelection<MediaObjectInfo> getSelection() {
        return selection;
    }

    /**
     * Decodes thumbnails in a background task for items not yet cached. Each one is delivered to
     * the UI thread through progress updates and then stored in the cache. A null array starts
     * nothing.
     */
    public void loadThumbs(final Context context, final MediaObjectInfo[] infos,
                           final ThumbCallback callback, final boolean interrupt) {
        if (infos == null) {
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();

        // The soft cancel lets the old task finish its current decode; its loop checks isCancelled
        // and exits before publishing anything more.
        if (interrupt && thumbTask != null) {
            thumbTask.cancel(false);
            thumbTask = null;
        }

        thumbTask = new android.os.AsyncTask<Void, ThumbResult, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (MediaObjectInfo item : infos) {
                    if (isCancelled()) {
                        break;
                    }
                    // Any cache entry, even an empty one, counts as done, so each id is decoded at
                    // most once while it stays cached.
                    if (thumbCache.get(item.id) == null) {
                        ThumbData thumbData = BitmapUtils.getThumbnail(contentResolver,
                                item.id,
                                item.isVideo
                        );
                        if (isCancelled()) {
                            return null;
                        }
                        if (thumbData.getBitmap() != null) {

                            if (isCancelled()) {
                                return null;
                            }
                            // Published before caching, so visible views get the bitmap even if
                            // the put is slow; the cache copy serves later binds.
                            publishProgress(new ThumbResult(item.id, thumbData));
                            thumbCache.put(item.id,
                                    new BitmapThumbDrawable(context.getResources(),
                                            thumbData.getBitmap(), thumbData.getRotation()));
                        } else {
                            log.warn("No thumb received!");
                            if (isCancelled()) {
                                return null;
                            }
                            // an empty entry keeps the item from being requested again
                            BitmapThumbDrawable d = new BitmapThumbDrawable(getResources(), (Bitmap) null, 0);
                            thumbCache.put(item.id, d);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ThumbResult... values) {
                callback.onThumbLoaded(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Called only after a full, uncancelled run.
                callback.onAllThumbsLoaded();
            }
        };
        thumbTask.execute();
    }

    /**
     * Acts as select-all or clear-all: with 3 of 5 items selected the other 2 are selected; with 5
     * of 5 all are cleared. An empty list counts as fully selected, so nothing changes.
     */
    @Override
    public void onGalleryClick() {
        List<MediaObjectInfo> items = adapter.getItems();
        if (items == null) {
            return;
        }
        int selectedCount = 0;
        for (MediaObjectInfo item : items) {
            selectedCount = selection.isSelected(item) ? selectedCount + 1 : selectedCount;
        }
        if (selectedCount != items.size()) {
            for (MediaObjectInfo item : items) {
                if (!selection.isSelected(item)) {
                    selection.setSelected(item, true);
                }
            }
        } else {
            for (MediaObjectInfo item : items) {
                selection.setSelected(item, false);
            }
        }
        adapter.notifyDataSetChanged();
        selection.updateSelectionState();
    }

    @Log.LogConfig(logLevel = Log.Level.V, logTag = "GridAdapter")
    public class MediaGridAdapter extends RecyclerView.Adapter {
        private final Log log = Log.getLog(MediaGridAdapter.class);

        private final LayoutInflater inflater;
        /**
         * Null until the first load and after a reset; every accessor checks for that.
         */
        private List<MediaObjectInfo> items;

        public MediaGridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(List<MediaObjectInfo> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        /**
         * Returns the visible slice plus 5 items ahead, clamped to the list. Start 10 with 8
         * visible in 20 items gives 10 to 20 rather than 10 to 23. A first position of -1, as on
         * an empty layout, starts at 0. The slice is a view of the list, so it must not outlive
         * the next setItems.
         */
        public List<MediaObjectInfo> getPreloadRange(int position, int visibleItemCount) {
            if (items == null || items.size() == 0) {
                return null;
            }
            final int max = items.size();
            final int startPosition = Math.max(0, position);
            final int endPosition = Math.min(max,  position + visibleItemCount + 5);
            return items.subList(startPosition, endPosition);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public MediaObjectInfo getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return items != null ? items.get(position).id : 0;
        }
        
        public List<MediaObjectInfo> getItems(){
        	return items;
        }

        public GridItemHolder createItemHolder(ViewGroup viewGroup, int i) {
            return new GridItemHolder(viewGroup);
        }

        /**
         * Resets the overlay and background every time, but redraws the image only when the holder
         * last showed another item; a missing cache entry always leads to a retry on the next
         * bind.
         */
        public void bindItem(GridItemHolder holder, int position) {
            final MediaObjectInfo item = getItem(position);
            holder.videoOverlay.setVisibility(item.isVideo?View.VISIBLE: View.GONE);
            holder.thumb.setBackgroundDrawable(placeholderDrawable);
            // Registers the view under this id and tags it, so a later thumbnail delivery finds
            // the view and can tell whether it still shows this item.
            thumbViews.put(item.id, holder.thumb);
            holder.thumb.setTag(R.id.media_thumb, item.id);

            // boundItemId is set only when a real bitmap is shown, so placeholder states are
            // rebound each time.
            if (holder.boundItemId != item.id) {
                BitmapThumbDrawable bitmapThumbDrawable = (BitmapThumbDrawable) thumbCache.get(item.id);
                if (bitmapThumbDrawable != null) {
                    if (bitmapThumbDrawable.getBitmap() != null) {
                        holder.thumb.setImageRotation(bitmapThumbDrawable.getRotation());
                        holder.thumb.setImageDrawable(bitmapThumbDrawable);
                        holder.boundItemId = item.id;
                    } else {
                        // An empty cache entry means decoding failed: a type-specific placeholder
                        // is centered and the video overlay is hidden, since the placeholder
                        // already marks videos.
                        holder.videoOverlay.setVisibility(View.GONE);
                        holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
                        if (item.isVideo) {
                            holder.thumb.setBackgroundDrawable(videoPlaceholderBackground);
                            holder.thumb.setImageDrawable(videoPlaceholder);
                        } else {
                            holder.thumb.setImageDrawable(imagePlaceholder);
                        }
                    }
                } else {
                    holder.thumb.setImageDrawable(null);
                    holder.thumb.setImageDrawable(placeholderDrawable);
                    // Marks the holder as showing no bitmap, so the next bind checks the cache
                    // again.
                    holder.boundItemId = -1;
                }
            }
            // The check state is refreshed on every bind, because selection changes only call
            // notifyDataSetChanged.
            holder.checkBox.setChecked(selection.isSelected(item));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((GridItemHolder) viewHolder, position);
        }

        public class GridItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CropCenterAndRotateImageView thumb;
            CheckableView checkBox;

            View videoOverlay;
            long boundItemId;

            public GridItemHolder(ViewGroup parent) {
                super(inflater.inflate( itemLayoutRes,
                        parent, false));
                itemView.setOnClickListener(this);
                thumb = (CropCenterAndRotateImageView) itemView.findViewById(R.id.media_thumb);
                checkBox = (CheckableView) itemView.findViewById(R.id.media_checkbox);
                videoOverlay = itemView.findViewById(R.id.video_overlay);
                boundItemId = 0;
            }

            @Override
            public void onClick(View v) {
                // A negative adapter position means the holder is not bound to an item, so the
                // click is ignored.
                final int position = getAdapterPosition();
                if (position >= 0) {
                    final MediaObjectInfo item = getItem(position);
                    final boolean allowSelection = isSelectionAllowed();
                    // With selection allowed a click toggles the item; otherwise the selection is
                    // cleared and only the clicked item is selected.
                    if (allowSelection) {
                        boolean selected = selection.isSelected(item);
                        selection.setSelected(item, !selected);
                    } else {
                        ((GalleryActivity) getActivity()).clearSelection();
                        selection.setSelected(item,true);
                    }
                    // Rebinds the whole grid, so every checkbox reflects the new selection, then
                    // lets the selection update its own state.
                    adapter.notifyDataSetChanged();
                    selection.updateSelectionState();
                }
            }
        }
    }

    /**
     * Both methods run on the UI thread, from the task's progress and completion callbacks.
     */
    private interface ThumbCallback {
        void onThumbLoaded(ThumbResult thumbResult);
        void onAllThumbsLoaded();
    }

    // newest items first
    private static class DateComparator implements Comparator<MediaObjectInfo> {
        @Override
        public int compare(MediaObjectInfo lhs, MediaObjectInfo rhs) {
            if(lhs == rhs) {
                return 0;
            }
            // Compares rhs to lhs to reverse the order: a date of 200 sorts before 100, and equal
            // dates compare as 0.
            return Long.valueOf(rhs.date).compareTo(lhs.date);
        }
    }

}
