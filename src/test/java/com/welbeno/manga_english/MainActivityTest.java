package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.welbeno.manga_english.activity.MainActivity;
import com.welbeno.manga_english.activity.RecentFragment;
import com.welbeno.manga_english.common.MangaHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        MangaHelper.excludedWords = "";
    }

    @Test
    public void opensOnRecentWithHelperSetGoing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentFragment);
        assertEquals("Recent", activity.getSupportActionBar().getTitle());
        assertTrue(MangaHelper.preferences != null);
        for (String dir : new String[]{MangaHelper.storageDir, MangaHelper.thumbDir, MangaHelper.downloadDir})
            assertFalse(dir.isEmpty());
    }
}
