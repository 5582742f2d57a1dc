package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for Play services' +1 button: a plain button that hands its listener an intent to view
 * the URL it was given.
 */
public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(final String url, final OnPlusOneClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives a plain view intent for the URL; Play services gives its +1 activity's
                // intent.
                listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}
