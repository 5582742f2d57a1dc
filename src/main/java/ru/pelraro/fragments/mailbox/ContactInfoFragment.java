/*
 * Built through newInstance, which stores a serializable ContactInfo in the arguments.
 * onCreateView reads it back, fills in the name and address, asks the application's image loader
 * for the avatar and wires two buttons. Both buttons start activities from the stored contact. One
 * sends a plain-text compose intent limited to this app's own package; the other opens the search
 * screen filtered by sender.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.ui.SearchActivity;

/**
 * A person of a mail: the avatar, the name and the address, with a mail to write to the address
 * and a search of the mails from it.
 */
public class ContactInfoFragment extends Fragment {

    private static final String ARG_CONTACT_INFO = "contactInfo";

    private ContactInfo contactInfo;

    public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
        final Bundle args = new Bundle();
        // Arguments are kept when the fragment is recreated, so the contact survives rotation.
        args.putSerializable(ARG_CONTACT_INFO, contactInfo);
        final ContactInfoFragment fragment = new ContactInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field is set here, before the click listeners below read it, so they always see this
        // fragment's own contact.
        contactInfo = (ContactInfo) getArguments().getSerializable(ARG_CONTACT_INFO);
        final View view = inflater.inflate(R.layout.contact_info_fragment, container, false);
        ((TextView) view.findViewById(R.id.contact_name)).setText(contactInfo.name);
        ((TextView) view.findViewById(R.id.contact_email)).setText(contactInfo.email);
        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.bubble_avatar_size);
        ((MailApplication) getActivity().getApplicationContext()).getImageLoader().loadAvatar(
                (ImageView) view.findViewById(R.id.contact_avatar), contactInfo.email, contactInfo.name, avatarSize, getActivity());
        view.findViewById(R.id.contact_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPackage keeps the compose intent inside this app. EXTRA_EMAIL takes an array,
                // here holding the one full address with its name.
                startActivity(new Intent(Intent.ACTION_SEND)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setType("text/plain")
                        .setPackage(getActivity().getPackageName())
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.fullAddress}));
            }
        });
        view.findViewById(R.id.contact_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is built from the bare address, and the search type goes as the enum
                // constant's name.
                startActivity(new Intent(getActivity(), SearchActivity.class)
                        .putExtra("extra_search_query", MailboxSearch.forSender(contactInfo.email))
                        .putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString()));
            }
        });
        return view;
    }

    /**
     * The name, the address and both together as written in the mail ("Name <address>").
     */
    public static class ContactInfo implements Serializable {
        /**
         * Fixed so that a stored argument still deserializes into this class.
         */
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String email;
        /**
         * Used only as the compose recipient; the bare email drives the avatar and the search.
         */
        private final String fullAddress;

        public ContactInfo(String name, String email, String fullAddress) {
            this.name = name;
            this.email = email;
            this.fullAddress = fullAddress;
        }
    }
}
