/*
 * Builds local-file attachment entries from paths or File objects. Both routes go through
 * fromFile, which reads size, name and absolute path from the file system. fromPathsWithExisting
 * then drops entries already attached.
 */
package ru.pelraro.share.attach;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;

/**
 * Attachment entries for files on the device, picked by path or as files.
 */
public class AttachEntriesFactory {

    public static List<MailAttacheEntry> fromPaths(List<String> paths) {
        List<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        // A null list yields an empty list rather than an error; fromFiles does the same.
        if (paths != null) {
            for (String path : paths) {
                entries.add(fromFile(new File(path)));
            }
        }
        return entries;
    }

    public static List<MailAttacheEntry> fromFiles(Collection<File> files) {
        List<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        if (files != null) {
            for (File file : files) {
                entries.add(fromFile(file));
            }
        }
        return entries;
    }

    /**
     * The entries of the paths that are not among existing ones.
     */
    public static List<MailAttacheEntry> fromPathsWithExisting(List<String> paths, List<MailAttacheEntry> existing) {
        List<MailAttacheEntry> entries = fromPaths(paths);
        // removeAll compares by MailAttacheEntry.equals, so an entry is dropped only when that
        // method counts it equal to an existing one.
        entries.removeAll(existing);
        return entries;
    }

    /**
     * A local entry is read from, and told apart by, its file: address.
     */
    private static MailAttacheEntry fromFile(File file) {
        // File.length() returns 0 for a missing file, so a path that does not exist still yields
        // an entry, with size zero.
        MailAttacheEntry entry = new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath());
        entry.setData(Uri.fromFile(file).toString());
        return entry;
    }
}
