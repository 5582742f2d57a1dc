/*
 * Builds its view in code: a single crop-and-rotate image view, filled from the URI in the hosting
 * activity's intent, scaled to fill and cropped at the centre.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;

/**
 * The picture of CropAvatarActivity (the intent's data), cropped around its centre.
 */
public class CropAvatarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CropCenterAndRotateImageView imageView = new CropCenterAndRotateImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageURI(getActivity().getIntent().getData());
        return imageView;
    }

    /**
     * Leaving without a crop gives the caller no picture.
     */
    public void onBackPressed() {
        // Fragment has no back callback of its own, so this runs only when the hosting activity
        // calls it.
        getActivity().setResult(Activity.RESULT_CANCELED);
    }
}
