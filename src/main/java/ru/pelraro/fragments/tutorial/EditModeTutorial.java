/*
 * An activity that fills the screen with the tutorial layout, moves its hint to the avatar
 * position passed in the intent, and finishes on a tap of the tutorial view.
 */
package ru.pelraro.fragments.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * Shown once over the mails list: it points at the avatars under "avatar_params", which select
 * mails when tapped. Any tap closes it.
 */
public class EditModeTutorial extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_mode_tutorial);
        EditModeTutorialView.AvatarsParams params =
                (EditModeTutorialView.AvatarsParams) getIntent().getSerializableExtra("avatar_params");
        View hint = findViewById(R.id.tutorial_hint);
        // Without the extra the hint stays where the layout puts it.
        if (params != null) {
            hint.setTranslationX(params.leftX);
            // Takes the lower of the two avatars on screen: leftY 120 and rightY 140 give 140.
            hint.setTranslationY(Math.max(params.leftY, params.rightY));
        }
        findViewById(R.id.tutorial).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
