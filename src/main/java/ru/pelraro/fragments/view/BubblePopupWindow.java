/*
 * A popup inflated from bubble_popup, focusable and wrap-sized, that shows the contact's address
 * above three buttons, all handled by onClick.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.util.email.ContactItem;

/**
 * Menu of an address bubble of a mail: copy the address, write to it, or find the mails from it.
 */
public class BubblePopupWindow extends PopupWindow implements View.OnClickListener {

    private final ContactItem contact;
    private final BubbleActionListener listener;

    public BubblePopupWindow(Context context, ContactItem contact, BubbleActionListener listener) {
        // Inflating with a null parent drops the root's layout attributes; the two WRAP_CONTENT
        // values set the window size, and true makes it focusable.
        super(LayoutInflater.from(context).inflate(R.layout.bubble_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.contact = contact;
        this.listener = listener;
        // contact must be non-null: getEmail is read here and again on each click.
        View view = getContentView();
        ((TextView) view.findViewById(R.id.bubble_email)).setText(contact.getEmail());
        view.findViewById(R.id.bubble_copy).setOnClickListener(this);
        view.findViewById(R.id.bubble_write).setOnClickListener(this);
        view.findViewById(R.id.bubble_search).setOnClickListener(this);
        setOutsideTouchable(true);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before dispatching, so the popup is gone even if the listener opens another
        // screen or throws.
        dismiss();
        int id = v.getId();
        if (id == R.id.bubble_copy) {
            listener.copyEmail(contact.getEmail());
        } else if (id == R.id.bubble_write) {
            listener.emailContact(contact);
        } else if (id == R.id.bubble_search) {
            listener.searchFrom(contact.getEmail());
        }
    }

    /**
     * Implemented by the screen showing the popup; each method gets the tapped bubble's address or
     * its whole contact.
     */
    public interface BubbleActionListener {

        void copyEmail(String email);

        void emailContact(ContactItem contactItem);

        void searchFrom(String email);
    }
}
