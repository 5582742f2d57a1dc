/*
 * Builds on BaseBrowser with String paths as entries. onCreate places the first list fragment only
 * on a fresh start, because the fragment manager restores it otherwise. open replaces that
 * fragment and pushes the change on the back stack. setCurrentFolder rebuilds the action bar's
 * list navigation from the path and keeps folderPaths parallel to the names shown, so
 * onNavigationItemSelected can map a position to a path.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.app.R;
import ru.pelraro.filemanager.media.ExcludedPaths;
import ru.pelraro.util.log.Log;

/**
 * Browses the storage folders and keeps the files picked in them by path. With the
 * "extra_only_folder" extra it lists folders only, and the folder shown is the one picked. The
 * toolbar lists the folders from the storage root down to the one shown; choosing one opens it.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "FileBrowserActivity")
public abstract class FileBrowserActivity extends BaseBrowser<String>
		implements FileOpenListener<String>, ActionBar.OnNavigationListener {

	private static final Log LOG = Log.getLog(FileBrowserActivity.class);

	/**
	 * Read once per activity, so a storage mounted later is not seen until the screen is made
	 * again.
	 */
	private final Map<String, File> storageRoots = ExcludedPaths.getStorageRoots();
	private final List<String> folderPaths = new ArrayList<>();
	private boolean onlyFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onlyFolder = getIntent().getBooleanExtra("extra_only_folder", false);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.browser_content, newFragment(null)).commit();
		}
	}

	/**
	 * Both modes return the ExternalFileBrowserFragment type, so callers need not know which mode
	 * is on.
	 */
	private ExternalFileBrowserFragment newFragment(String folderPath) {
		return onlyFolder ? ExternalDirectoryBrowserFragment.newInstance(folderPath)
				: ExternalFileBrowserFragment.newInstance(folderPath);
	}

	/**
	 * Opens a folder; back returns to the one shown before.
	 */
	@Override
	public void open(String folderPath) {
		getSupportFragmentManager().beginTransaction().replace(R.id.browser_content, newFragment(folderPath))
				.addToBackStack(null).commit();
	}

	public void setCurrentFolder(String folderPath) {
		List<String> names = new ArrayList<>();
		folderPaths.clear();
		// Walks up until it reaches a folder equal, as a File path, to a storage root, or reaches
		// the file-system root. It inserts at the front, so index 0 is the topmost folder. For
		// /storage/sdcard0/DCIM with the root /storage/sdcard0, this gives the names sdcard0 and
		// DCIM.
		for (File folder = new File(folderPath); folder != null; folder = folder.getParentFile()) {
			// Only the file-system root has no parent, and its name is empty, so "/" is shown for
			// it.
			names.add(0, folder.getParent() == null ? "/" : folder.getName());
			folderPaths.add(0, folder.getAbsolutePath());
			if (storageRoots.containsValue(folder)) {
				break;
			}
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(
				new FolderListAdapter(this, R.layout.folder_item, names, R.layout.folder_dropdown_item), this);
		// Selects the last entry, the folder itself. If this selection is reported back to
		// onNavigationItemSelected, that position is ignored there.
		actionBar.setSelectedNavigationItem(names.size() - 1);
	}

	/**
	 * The last entry is the folder shown, so only the ones above it open.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// Positions index folderPaths, which was built together with the names shown.
		if (position < folderPaths.size() - 1) {
			open(folderPaths.get(position));
		}
		return true;
	}

	/**
	 * In the folders-only mode the folder shown is the one picked.
	 */
	public void setCurrentDirectoryFolder(String folderPath) {
		// The selection is reset to this one path before the button is refreshed, and select-all
		// is turned off because one folder is the whole pick.
		clearSelection();
		setSelected(folderPath, true);
		setSelectAllAvailable(false);
		updateSelectionState();
		setCurrentFolder(folderPath);
	}
}
