/*
 * Hosts the avatar crop fragment and reapplies the orientation setting on every resume.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.CropAvatarFragment;

public class CropAvatarActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_avatar_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyOrientation();
    }

    @Override
    public void onBackPressed() {
        ((CropAvatarFragment) getSupportFragmentManager().findFragmentById(R.id.crop_avatar_fragment)).onBackPressed();
        super.onBackPressed();
    }
}
