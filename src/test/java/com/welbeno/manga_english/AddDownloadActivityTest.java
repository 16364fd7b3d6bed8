/*
 * Robolectric tests for AddDownloadActivity. They pass a book as the "MangaInfo" extra and check
 * the chapter marks the screen sets. They also check that the download action queues the book,
 * downloads the marked chapters and stores their pages. The HttpServer from SiteStandIn.start()
 * answers the book's chapter urls where a test needs network data.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.welbeno.manga_english.activity.AddDownloadActivity;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddDownloadActivityTest {
    /**
     * setup() runs create, start and resume. The later tests read statuses from the book they
     * passed in, so they rely on the activity changing that same object.
     */
    private AddDownloadActivity open(MangaBook book) {
        Intent intent = new Intent().putExtra("MangaInfo", book);
        return Robolectric.buildActivity(AddDownloadActivity.class, intent).setup().get();
    }

    /**
     * Chapter statuses in list order, for example [1, 2, 0, 0].
     */
    private static int[] statuses(MangaBook book) {
        return book.chapters.stream().mapToInt(c -> c.status).toArray();
    }

    @Test
    public void downloadItemDownloadsMarkedChapters() throws Exception {
        HttpServer site = SiteStandIn.start();
        // The download queue starts as Moon_River then Dragon_Quest_Road.
        MangaHelper.preferences.putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList("Moon_River", "Dragon_Quest_Road")));
        AddDownloadActivity activity = open(Books.book("Dragon_Quest_Road", 1, 2));

        // Calls the handler directly, as a tap on the toolbar's download item would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen book moves to the front of the queue, and there is still only one entry for
        // it.
        assertEquals(Arrays.asList("Dragon_Quest_Road", "Moon_River"), MangaHelper.preferences.getStringList("DOWNLOAD"));
        // The download runs in the background, so the test waits until the stored copy is no
        // longer marked as downloading.
        Wait.until(() -> !BookStore.load("Dragon_Quest_Road").downloading);
        site.stop(0);
        MangaBook stored = BookStore.load("Dragon_Quest_Road");
        // Both chapters were pre-marked with status 1, since none had been read, and both end as 2
        // (downloaded).
        assertEquals("[2, 2]", Arrays.toString(statuses(stored)));
        assertEquals(3, stored.chapters.get(0).pages.size());
        // Second page of the second chapter: the chapter name "Chapter 2" appears in the path
        // without its space.
        assertEquals("Dragon_Quest_Road/Chapter2/2.jpg", stored.chapters.get(1).pages.get(1).filePath);
        // Every page file must exist with some content, not just be listed.
        for (String page : new String[]{"Chapter1/1", "Chapter1/2", "Chapter1/3", "Chapter2/1", "Chapter2/2"})
            assertTrue(page, new File(MangaHelper.storageDir, "Dragon_Quest_Road/" + page + ".jpg").length() > 0);
    }

    @Test
    public void chaptersBeforeTheFirstReadOneArePreChecked() {
        // Chapters in newest-first order 4, 3, 2, 1. Chapter 3 is already downloaded and Chapter 2
        // has been read.
        MangaBook book = Books.book("Dragon_Chef", 4, 3, 2, 1);
        book.chapters.get(1).status = 2;
        book.chapters.get(2).read = true;

        AddDownloadActivity activity = open(book);

        ListView rows = activity.findViewById(R.id.lstChapters);
        assertTrue(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.cbxChapter)).isChecked());
        assertFalse(((CheckBox) rows.getAdapter().getView(3, null, rows).findViewById(R.id.cbxChapter)).isChecked());
        // Only Chapter 4, ahead of the first read chapter, is marked 1. Downloaded Chapter 3 keeps
        // its 2, and read Chapter 2 and older Chapter 1 stay 0.
        assertEquals("[1, 2, 0, 0]", Arrays.toString(statuses(book)));

        // a row tap toggles its chapter
        rows.getAdapter().getView(3, null, rows).performClick();
        // Chapter 1 was 0, so the tap marks it 1.
        assertEquals(1, book.chapters.get(3).status);
    }

    @Test
    public void checkAllSparesDownloadedChapters() {
        MangaBook book = Books.book("Dragon_Chef", 3, 2, 1);
        book.chapters.get(1).status = 2;
        AddDownloadActivity activity = open(book);
        CheckBox all = activity.findViewById(R.id.cbxCheckAll);

        all.setChecked(false);
        // Unchecking clears marked chapters but leaves the downloaded one at 2.
        assertEquals("[0, 2, 0]", Arrays.toString(statuses(book)));

        all.setChecked(true);
        // Checking marks only chapters not yet downloaded.
        assertEquals("[1, 2, 1]", Arrays.toString(statuses(book)));
    }

    @Test
    public void upCloses() {
        AddDownloadActivity activity = open(Books.book("Dragon_Chef", 1));

        // The up button in the action bar has the platform id android.R.id.home.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
    }
}
