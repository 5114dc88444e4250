/*
 * Builds the launcher list from ENTRY_TITLES by resolving each string id to its text, and maps a
 * tapped row back through the same array to the action it starts. Both the row order and the
 * switch hang on ENTRY_TITLES, so a new entry needs an id in the array and a matching case, or
 * tapping it does nothing. The activity itself is the list's item click listener.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's entries and opens the one tapped.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity {
    private static final int[] ENTRY_TITLES = {
            R.string.Audio203349_activity_title,
            R.string.Audio203356_activity_title,
            R.string.Market140181_title,
            R.string.about_title,
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
        // Titles are resolved in array order, so row i of the adapter shows ENTRY_TITLES[i].
        String[] titles = new String[ENTRY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(ENTRY_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        // Passing this works because the class handles onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The entry opens through the interstitial helper, whose rules decide when the action runs.
        AppInitializer.getInterstitial().show(this, new Runnable() {
            @Override
            public void run() {
                // The row position indexes ENTRY_TITLES directly, e.g. row 2 gives
                // Market140181_title, which runs that object's intent instead of starting an
                // activity.
                switch (ENTRY_TITLES[position]) {
                    case R.string.Audio203349_activity_title:
                        startActivity(new Intent(MainDashboardActivity.this, Audio203349.class));
                        break;
                    case R.string.Audio203356_activity_title:
                        startActivity(new Intent(MainDashboardActivity.this, Audio203356.class));
                        break;
                    case R.string.Market140181_title:
                        new Market140181().runIntent(MainDashboardActivity.this);
                        break;
                    case R.string.about_title:
                        startActivity(new Intent(MainDashboardActivity.this, AndromoAboutActivity.class));
                        break;
                }
            }
        });
    }
}
