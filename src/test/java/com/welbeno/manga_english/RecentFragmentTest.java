/*
 * Checks that the recent list shows books in the order of the "RECENT" preference, with each entry
 * loaded from BookStore by id. It also checks that the clear action empties both the list and the
 * preference.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.welbeno.manga_english.activity.MainActivity;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    @Test
    public void showsRecentBooksInOrderAndClears() throws Exception {
        for (String id : new String[]{"Moon_River", "Dragon_Lady"}) {
            MangaBook book = new MangaBook();
            book.id = id;
            book.title = id.replace('_', ' ');
            BookStore.save(book);
        }
        // Ids are stored newest first; the list must keep this order, not the save order.
        MangaHelper.preferences.putStringList("RECENT", new ArrayList<>(Arrays.asList("Dragon_Lady", "Moon_River")));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.mangaList);
        // The list fills in later, so the test waits for both rows.
        Wait.until(() -> list.getAdapter().getCount() == 2);

        assertEquals("Dragon Lady", ((MangaBook) list.getAdapter().getItem(0)).title);
        assertEquals("Moon River", ((MangaBook) list.getAdapter().getItem(1)).title);

        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Runs the clear item's action as a toolbar tap would. The next lines check at once, so
        // clearing takes effect without a looper pass.
        bar.getMenu().performIdentifierAction(R.id.action_clear, 0);

        assertEquals(0, list.getAdapter().getCount());
        assertTrue(MangaHelper.preferences.getStringList("RECENT").isEmpty());
    }
}
