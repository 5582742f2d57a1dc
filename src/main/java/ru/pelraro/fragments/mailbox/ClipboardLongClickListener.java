/*
 * Holds the label and text given at construction. On each long click it puts them on the system
 * clipboard as plain text and shows a short toast.
 */
package ru.pelraro.fragments.mailbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

/**
 * A long click copies the given text (a subject, a date) to the clipboard under the given label.
 */
public class ClipboardLongClickListener implements View.OnLongClickListener {

    private final String label;
    private final String text;

    public ClipboardLongClickListener(String label, String text) {
        this.label = label;
        this.text = text;
    }

    @Override
    public boolean onLongClick(View v) {
        copyToClipboard(v.getContext(), label, text);
        Toast.makeText(v.getContext(), R.string.copied_to_clipboard_toast, Toast.LENGTH_SHORT).show();
        // Returning true consumes the long click, so no further long-click handling, such as a
        // context menu, follows.
        return true;
    }

    /**
     * Static so other code can copy without a view; the new clip replaces whatever was on the
     * clipboard before.
     */
    public static void copyToClipboard(Context context, String label, String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
