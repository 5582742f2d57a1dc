/*
 * Keeps three lists in a serializable State (initial, added and removed) plus an optional scaled
 * list. What the mail carries is the initial list followed by either the scaled list or the added
 * one. Every mutator updates or clears the scaled list as needed and then notifies the listener,
 * so the listener always sees the new state. Membership checks use the entries' equals, so one
 * entry counts once across the initial and added lists.
 */
package ru.pelraro.mailbox.attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The files of a mail being written: those it was given to start with (shared into the app),
 * those the user added, and those taken off, which are not given again. Before sending, the added
 * pictures may be replaced by scaled ones; adding or removing a file drops that choice. The
 * listener hears every change.
 */
public class AttachmentsEditor {

    public interface OnAttachChangedListener {
        void onChanged();
    }

    /**
     * What the editor holds, kept over the screen's recreation.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ArrayList<MailAttacheEntry> initial = new ArrayList<MailAttacheEntry>();
        private final ArrayList<MailAttacheEntry> added = new ArrayList<MailAttacheEntry>();
        private final ArrayList<MailAttacheEntry> removed = new ArrayList<MailAttacheEntry>();
        /**
         * Null until a size is chosen; when set, it stands in for the added list only, not for the
         * initial one.
         */
        private ArrayList<MailAttacheEntry> scaled;
    }

    /**
     * getState returns this same object, so the screen saves the live state, including later
     * changes.
     */
    private final State state;
    private OnAttachChangedListener listener;

    public AttachmentsEditor() {
        this(new State());
    }

    public AttachmentsEditor(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void setOnAttachChangedListener(OnAttachChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The files the mail goes with: those it started with, then the added ones (scaled, when a
     * size was chosen).
     */
    public List<MailAttacheEntry> getAttachments() {
        // Initial files of 100 bytes plus added files of 2000 bytes with a 500-byte scaled version
        // give two entries, and getFullSize reports 600.
        List<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>(state.initial);
        attachments.addAll(state.scaled != null ? state.scaled : state.added);
        return attachments;
    }

    public Collection<MailAttacheEntry> getInitialAttachmentsSet() {
        // These getters return the live lists, not copies; changes made through them skip the
        // listener.
        return state.initial;
    }

    public ArrayList<MailAttacheEntry> getAddedAtachments() {
        return state.added;
    }

    public boolean hasAttaches() {
        return !getAttachments().isEmpty();
    }

    /**
     * True once the user added or took off a file.
     */
    public boolean isEdit() {
        // Taking off a starting file counts as an edit even when nothing was added.
        return !state.added.isEmpty() || !state.removed.isEmpty();
    }

    public long getFullSize() {
        long size = 0;
        for (MailAttacheEntry entry : getAttachments()) {
            size += entry.getFileSizeInBytes();
        }
        return size;
    }

    /**
     * Adds the files the user picked; one the mail already has is not added twice.
     */
    public void rememberAddedAttachments(List<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            // Entries already in either list are skipped, so picking the same file twice adds it
            // once.
            if (!state.initial.contains(entry) && !state.added.contains(entry)) {
                state.added.add(entry);
            }
        }
        // The chosen size applied to the old set of added files, so it is dropped.
        state.scaled = null;
        notifyChanged();
    }

    /**
     * Gives the mail the files it starts with, leaving out those the user took off before.
     */
    public void rememberAddedAttachmentsIgnoreRemoved(List<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            // A file taken off earlier is not brought back when the starting files are given
            // again.
            if (!state.removed.contains(entry) && !state.initial.contains(entry) && !state.added.contains(entry)) {
                state.initial.add(entry);
            }
        }
        notifyChanged();
    }

    /**
     * Takes a file off the mail.
     */
    public void rememberRemovedAttachmentIndex(MailAttacheEntry entry) {
        // Tried in order, stopping at the first hit: the starting files, then the added files,
        // then, for a scaled wrapper, the file it wraps among the added ones. Only a file that was
        // found is recorded as removed.
        if (state.initial.remove(entry) || state.added.remove(entry) || removeScaled(entry)) {
            state.removed.add(entry);
        }
        // Cleared even when nothing was found, so getAttachments falls back to the added list.
        state.scaled = null;
        notifyChanged();
    }

    private boolean removeScaled(MailAttacheEntry entry) {
        return entry instanceof MailAttachEntryWrapper && state.added.remove(((MailAttachEntryWrapper) entry).getWrappedEntry());
    }

    /**
     * The added files in the size chosen for sending.
     */
    public void setScaledAttachments(List<MailAttacheEntry> scaled) {
        // Copied so later changes to the caller's list do not change what is sent; null falls back
        // to the added files.
        state.scaled = scaled == null ? null : new ArrayList<MailAttacheEntry>(scaled);
        notifyChanged();
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }
}
