/*
 * Hosts a ContactInfoFragment built from the intent's serialized ContactInfo and closes on the up
 * button.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Shows the person picked in a mail (extra "contactInfo").
 */
public class ContactActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            final ContactInfoFragment.ContactInfo contactInfo = (ContactInfoFragment.ContactInfo) getIntent().getSerializableExtra("contactInfo");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ContactInfoFragment.newInstance(contactInfo))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
