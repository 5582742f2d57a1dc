/*
 * Lets a browser's list hand an opened entry to its activity; FileBrowserActivity responds by
 * showing that folder.
 */
package ru.pelraro.filemanager;

/**
 * Told when the user opens an entry of a browser, such as a folder of the file list.
 */
public interface FileOpenListener<T> {

	void open(T file);
}
