/*
 * Robolectric tests for the main screen. They check its start on Recent with MangaHelper's fields
 * set. They also drive the toolbar search end to end, checking the parsed rows, the genre filter,
 * the saved cover file and the "not found" dialog. Searches go to the HttpServer started for each
 * test.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.welbeno.manga_english.activity.MainActivity;
import com.welbeno.manga_english.activity.RecentFragment;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer site;

    @Before
    public void setUp() throws Exception {
        site = SiteStandIn.start();
    }

    @After
    public void tearDown() {
        site.stop(0);
        // excludedWords is static, so it is reset here or later tests would inherit a filter.
        MangaHelper.excludedWords = "";
    }

    @Test
    public void opensOnRecentWithHelperSetGoing() {
        // The application's onCreate has already run by the time the activity exists, so the
        // helper fields are set.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentFragment);
        assertEquals("Recent", activity.getSupportActionBar().getTitle());
        assertTrue(MangaHelper.preferences != null);
        for (String dir : new String[]{MangaHelper.storageDir, MangaHelper.thumbDir, MangaHelper.downloadDir})
            assertFalse(dir.isEmpty());
    }

    /** Submits the word in MainActivity's search field and waits until the last page has loaded. */
    private ListView search(String word) throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // In this setup the support toolbar carries appcompat's action_bar id.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(word, true);
        // Runs the fragment transaction that the submit scheduled, so lstDetail exists.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.lstDetail);
        // The list is treated as fully loaded once it has no footer views left.
        Wait.until(() -> list.getFooterViewsCount() == 0);
        return list;
    }

    @Test
    public void searchLoadsEveryResultPage() throws Exception {
        ListView list = search("dragon");

        // The raw word is kept; no url is built around it here.
        assertEquals("dragon", MangaHelper.mainUrl);
        // Three books across every result page, not just the first.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dragon Quest Road", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Aki Mori", ((TextView) row.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Chapter 2", ((TextView) row.findViewById(R.id.txtLastChapter)).getText().toString());
        assertEquals("Ongoing", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("Dragon Chef", ((MangaBook) list.getAdapter().getItem(2)).title);
        // Covers are saved in the background under the title with spaces removed, hence the wait.
        Wait.until(() -> new File(MangaHelper.thumbDir, "DragonQuestRoad.jpg").exists());
    }

    @Test
    public void searchLeavesOutExcludedGenres() throws Exception {
        // Words are separated by ';'. A book whose genres contain any of them is dropped, leaving
        // two of the three.
        MangaHelper.excludedWords = "Drama;Horror";

        ListView list = search("dragon");

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dragon Quest Road", ((MangaBook) list.getAdapter().getItem(0)).title);
        assertEquals("Action, Adventure, Fantasy", ((MangaBook) list.getAdapter().getItem(0)).genres);
        assertEquals("Dragon Chef", ((MangaBook) list.getAdapter().getItem(1)).title);
    }

    @Test
    public void searchWithNoMatchSaysNotFound() throws Exception {
        ListView list = search("nothing like it");

        // No rows, and an alert says so.
        assertEquals(0, list.getAdapter().getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Not found manga!", shadowOf(dialog).getMessage().toString());
    }
}
