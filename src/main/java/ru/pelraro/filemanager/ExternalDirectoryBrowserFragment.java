/*
 * Shows only the subdirectories of a folder in the list built by ExternalFileBrowserFragment,
 * reusing its adapter, item views and divider decoration but without the selection wiring.
 * Clicking a directory row passes its absolute path to the activity's FileOpenListener. The folder
 * is first set by the inherited onCreate through the overridden setFolder and may then be replaced
 * by a saved value. onCreateView publishes the folder to the activity and loads the listing.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.filemanager.res.Layouts;
import ru.filemanager.res.ViewIds;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "ExternalDirectoryBrowserFragment")
public class ExternalDirectoryBrowserFragment extends ExternalFileBrowserFragment {

	private static final Log LOG2 = Log.getLog(ExternalDirectoryBrowserFragment.class);

	/**
	 * Uses the same argument key as the base factory, so the inherited onCreate reads it back
	 * through setFolder.
	 */
	public static ExternalFileBrowserFragment newInstance(String initialFolderPath) {
		ExternalFileBrowserFragment fragment = new ExternalDirectoryBrowserFragment();
		Bundle args = new Bundle();
		args.putString("extra_folder_path", initialFolderPath);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Separate from the base class's private field of the same name; only this class's methods,
	 * including the overridden setFolder, read or write it.
	 */
	private String currentFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate has already stored the argument-derived folder here via
		// setFolder, so on recreation the saved folder takes precedence.
		if (savedInstanceState != null) {
			currentFolder = savedInstanceState.getString("current_folder");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FileBrowserActivity activity = ((FileBrowserActivity) getActivity());
		activity.setCurrentDirectoryFolder(currentFolder);

		View view = inflater.inflate(Layouts.file_browser_fragment, container, false);

		loadThemeAttributes();
		RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
		setupRecyclerView(recyclerView);


		// Must exist before loadFiles, which writes into it; passing null starts it with zero
		// items.
		adapter = new FileListAdapter(getActivity(), null);
		recyclerView.setAdapter(adapter);

		emptyView = view.findViewById(ViewIds.empty_view);

		loadFiles();

		return view;
	}

	@Override
	protected void onFileSelected(File file) {
		openListener.open(file.getAbsolutePath());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_folder", currentFolder);
	}

	@Override
	protected void setFolder(String folderPath) {
		// With no path and more than one storage root, "/" stands for a virtual root listing the
		// roots themselves; with no path and at most one root, the "sdCard" root's path is used.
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

	@Override
	protected void loadFiles() {
		File[] files = null;
		File parent;

		// For "/" with several roots, the roots are shown as entries, unsorted, and the empty view
		// is left as it was.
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
		// listFiles yields null when parent is not a readable directory, and that is treated the
		// same as an empty listing.
		files = listDirectories(parent);
		if (files == null || files.length == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			// Orders by File.compareTo, i.e. by path name; every entry here is a directory, so no
			// directory-first rule is needed.
			Arrays.sort(files, new Comparator() {

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareFiles((File) lhs, (File) rhs);
				}

				public int compareFiles(File file1, File file2) {
					return file1.compareTo(file2);
				}
			});
			adapter.setFiles(files);
		}
	}

	private File[] listDirectories(File parent) {
		return parent.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
	}

	/**
	 * Rebinds every row instead of re-adding the divider decoration as the base class does.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		adapter.notifyDataSetChanged();
	}

}
