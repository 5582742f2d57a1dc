/*
 * Builds a header row and a flow of bubbles, ending in an input field, inside the letter view it
 * extends. items and the bubble views before the field move in step: the i-th item's bubble is the
 * i-th of the views just before the field, and replaceAddress relies on this. commitInput turns
 * typed text into recipients; separators, suggestion picks, the next key and losing the focus all
 * trigger it. getContacts also adds what has not been committed yet. Three listeners let the owner
 * react to the address book button, to a request to move the focus on, and to the field's focus.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * An address line being written: its label (the view's android:hint), the recipients as bubbles,
 * and a field where addresses are typed or picked from the suggestions. A typed address becomes a
 * bubble at a comma or semicolon, when picked, at the keyboard's next key, and when the field
 * loses the focus; a tap on a bubble takes it off. While active the line offers the address book.
 */
public class CompoundLetterView extends EditableLetterView {

	/**
	 * Told when the address book button is tapped.
	 */
	public interface OnAddressBookClickListener {

		void onAddressBookClick();
	}

	private final AutoCompleteTextView inputView;

	private final Button addressBookButton;

	/**
	 * Recipients in bubble order; each one has exactly one bubble view, placed before the input
	 * field.
	 */
	private final List<RecipientItem> items = new ArrayList<RecipientItem>();

	private OnAddressBookClickListener addressBookListener;

	private OnFocusDownListener focusDownListener;

	/**
	 * The owner's focus listener; the field's own listener commits the input first and then calls
	 * it.
	 */
	private OnFocusChangeListener inputFocusListener;

	public CompoundLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only android:hint is read from the layout attributes, and it becomes the label text.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
		TextView labelView = new TextView(context);
		labelView.setText(a.getText(0));
		// The typed array is recycled once its value has been read.
		a.recycle();
		addressBookButton = new Button(context);
		addressBookButton.setText(R.string.new_mail_address_book);
		// Not focusable, so a focus given to the line goes to its field.
		addressBookButton.setFocusable(false);
		addressBookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addressBookListener != null) {
					addressBookListener.onAddressBookClick();
				}
			}
		});
		setHeaderViews(labelView, addressBookButton);
		inputView = new AutoCompleteTextView(context);
		inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		inputView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		inputView.setMinEms(8);
		// Suggestions appear from the first typed character.
		inputView.setThreshold(1);
		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				if (length > 0 && (s.charAt(length - 1) == ',' || s.charAt(length - 1) == ';')) {
					commitInput();
				}
			}
		});
		inputView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// By the time the pick is reported, the chosen suggestion is already in the field,
				// so committing takes it.
				commitInput();
			}
		});
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An empty field passes the focus on; otherwise its text becomes a bubble first.
				if (inputView.getText().toString().trim().length() == 0) {
					if (focusDownListener != null) {
						focusDownListener.onFocusDown(CompoundLetterView.this);
					}
				} else {
					commitInput();
				}
				// Always reports the action as handled, so the keyboard's own move to the next
				// field does not also happen.
				return true;
			}
		});
		inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Leaving the field commits what was typed, so no address is left as loose
					// text.
					commitInput();
				}
				// The owner is called after the commit, so it already sees the new bubbles.
				if (inputFocusListener != null) {
					inputFocusListener.onFocusChange(v, hasFocus);
				}
			}
		});
		// Added last; bubbles are inserted at its index, which keeps it at the end.
		addView(inputView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnAddressBookClickListener(OnAddressBookClickListener listener) {
		addressBookListener = listener;
	}

	public void setOnFocusDownListener(OnFocusDownListener listener) {
		focusDownListener = listener;
	}

	public void setInputFocusListener(OnFocusChangeListener listener) {
		inputFocusListener = listener;
	}

	public void setAdapter(AddressbookAutoCompleteAdapter adapter) {
		inputView.setAdapter(adapter);
	}

	public AutoCompleteTextView getInputView() {
		return inputView;
	}

	/**
	 * An active line (the one being written) offers the address book.
	 */
	public void setActive(boolean active) {
		// GONE rather than INVISIBLE, so an inactive line gives the button no room.
		addressBookButton.setVisibility(active ? VISIBLE : GONE);
	}

	/**
	 * Adds a recipient, unless the line already has its address.
	 */
	public void addItem(final RecipientItem item) {
		if (indexOf(item.getEmail()) >= 0) {
			return;
		}
		final TextView bubble = new TextView(getContext());
		bubble.setText(item.getDisplayName());
		bubble.setBackgroundResource(R.color.recipient_bubble);
		int padding = getResources().getDimensionPixelSize(R.dimen.recipient_bubble_padding);
		bubble.setPadding(padding, padding, padding, padding);
		bubble.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes this same item object, which keeps the list and the bubbles in step.
				items.remove(item);
				removeView(bubble);
			}
		});
		items.add(item);
		// Inserting at the field's index puts the new bubble after the others and just before the
		// field.
		addView(bubble, indexOfChild(inputView), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Puts newAddress in place of oldAddress, when the line has it.
	 */
	public void replaceAddress(String oldAddress, String newAddress) {
		int index = indexOf(oldAddress);
		if (index >= 0 && !TextUtils.isEmpty(newAddress)) {
			// The bubbles sit right before the field in item order: with the field at child 5 and
			// 3 items, item 1's bubble is child 5 − 3 + 1 = 3. The view is removed before the item
			// so that items.size() still counts it.
			removeViewAt(indexOfChild(inputView) - items.size() + index);
			items.remove(index);
			// The new address goes at the end, not in the old one's place, and it is not added if
			// the line already has it.
			addItem(new RecipientItem(newAddress));
		}
	}

	/**
	 * The recipients, with what is still typed in the field.
	 */
	public List<ContactItem> getContacts() {
		List<ContactItem> contacts = new ArrayList<ContactItem>(items);
		// Text not yet committed counts too, so a mail sent without leaving the field keeps its
		// last address.
		for (ContactItem typed : EmailAddressParser.parse(inputView.getText().toString())) {
			// Parsed parts that have no address are skipped.
			if (!TextUtils.isEmpty(typed.getEmail())) {
				contacts.add(typed);
			}
		}
		return contacts;
	}

	/**
	 * The recipients as the mail's header writes them: "Name" &lt;email&gt; joined with ", ".
	 */
	public String getAddresses() {
		// Each contact's toString supplies its header form.
		return TextUtils.join(", ", getContacts());
	}

	private int indexOf(String email) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getEmail().equalsIgnoreCase(email)) {
				return i;
			}
		}
		return -1;
	}

	private void commitInput() {
		String text = inputView.getText().toString();
		// Blank text is left in the field and nothing is added.
		if (text.trim().length() == 0) {
			return;
		}
		for (ContactItem contact : EmailAddressParser.parse(text)) {
			if (!TextUtils.isEmpty(contact.getEmail())) {
				// The address is trimmed; RecipientItem drops the name if it only repeats the
				// address.
				addItem(new RecipientItem(contact.getEmail().trim(), contact.getName()));
			}
		}
		// Cleared even when no address was parsed; the empty text fires the watcher again, which
		// does nothing at length zero.
		inputView.setText("");
	}
}
