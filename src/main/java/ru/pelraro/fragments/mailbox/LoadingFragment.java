/*
 * Inflates the shared loading layout and returns whatever LoadingViewBinder makes of it, with no
 * state of its own.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.LoadingViewBinder;

/**
 * The last page of the mail pager while more mails are being loaded: progress only.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.additional_loading_layout, container, false);
        // The binder's return value, not the inflated view, becomes this fragment's view.
        return LoadingViewBinder.bindLoadingLayout(view, getActivity(), true, null, false, false);
    }
}
