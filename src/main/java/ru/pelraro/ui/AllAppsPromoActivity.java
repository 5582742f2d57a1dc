/*
 * Lists every banner of one promo section under a toolbar titled with the section's name. Tapping
 * a row reports that banner's click to the ad service, and the toolbar's navigation button acts
 * like Back.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.fragments.adapter.PromoAdapter;

public class AllAppsPromoActivity extends AnalyticActivity implements AdapterView.OnItemClickListener {

    private PromoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adman_all_apps);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The launching intent must carry the section under "adman_section"; the banners and the
        // toolbar title are both read from it.
        Section section = (Section) getIntent().getSerializableExtra("adman_section");
        adapter = new PromoAdapter(section.getBanners(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(section.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter built in onCreate turns the tapped row position into its banner.
        AdmanService.sendBannerClick(this, adapter.getBanner(position));
    }
}
