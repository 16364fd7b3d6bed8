/*
 * The single activity swaps fragments into R.id.container. The toolbar menu drives the switching:
 * the Recent and Settings items swap in their fragments. Submitting the search field stores the
 * query in MangaHelper.mainUrl and then swaps in a new SearchFragment. Fragments can call
 * setSectionTitle to relabel the action bar.
 */
package com.welbeno.manga_english.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.common.MangaHelper;

/**
 * Hosts the Recent, Search and Settings fragments; opens on Recent.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A null bundle means first creation. After a configuration change the fragment manager
        // restores the fragment already in the container, and adding Recent again would throw that
        // state away.
        if (savedInstanceState == null) {
            showFragment(RecentFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in the container. commit only schedules the change,
        // so the new fragment attaches on a later pass of the main looper; tests idle the looper
        // for this reason.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * 4 is Recent and 5 is Settings.
     */
    public void setSectionTitle(int section) {
        // Every value except 5 gives the Recent title, so 4, 0 or any other number shows
        // title_recent.
        getSupportActionBar().setTitle(section == 5 ? R.string.title_settings : R.string.title_recent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // SearchFragment puts the word into its search URL
                MangaHelper.mainUrl = query;
                // The expanded search field is collapsed before the results fragment appears, so
                // the toolbar is back to its normal items.
                searchItem.collapseActionView();
                showFragment(SearchFragment.newInstance());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; no search
                // starts until the query is submitted.
                return false;
            }
        });

        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_recent:
                showFragment(RecentFragment.newInstance());
                return true;

            case R.id.action_settings:
                showFragment(SettingsFragment.newInstance());
                return true;

            default:
                // Ids not handled here, such as the search item itself, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
}
