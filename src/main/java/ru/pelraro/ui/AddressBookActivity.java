/*
 * Queries every row of the contact table sorted by name and shows name and email in a two-line
 * list. A tap moves the cursor to that row and returns its name and email with RESULT_OK. The
 * activity owns the cursor and closes it in onDestroy; the up button finishes without a result.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The stored contacts of the accounts, by name; the one picked is handed back as "contact_email"
 * and "contact_display_name".
 */
public class AddressBookActivity extends AnalyticActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The projection order fixes the indexes used below: 0 is _id, which the cursor adapter
        // requires, 1 is name and 2 is email. The query runs on the main thread.
        cursor = getContentResolver().query(Contact.CONTENT_URI, new String[] {"_id", "name", "email"}, null, null, "name");
        ListView list = new ListView(this);
        // Flag 0 registers no content observer, so the list does not update while the screen is
        // open.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {"name", "email"}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position equals cursor position because the adapter shows every row in
                // cursor order.
                cursor.moveToPosition(position);
                setResult(RESULT_OK, new Intent().putExtra("contact_display_name", cursor.getString(1))
                        .putExtra("contact_email", cursor.getString(2)));
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        // The query can return null, in which case there is nothing to close.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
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
