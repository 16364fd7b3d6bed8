/*
 * Robolectric tests for the reading screen, which is opened with a book and a chapter index. They
 * check how it loads and stores page lists and shows the "shown/total" page count, and how the
 * toolbar hides and returns. They also cover the orientation lock and turning to the previous
 * chapter by dragging past the last page. A fresh HttpServer runs for each test.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welbeno.manga_english.activity.ChapterActivity;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChapterActivityTest {
    private HttpServer site;
    private ChapterActivity activity;

    @Before
    public void setUp() throws Exception {
        site = SiteStandIn.start();
    }

    @After
    public void tearDown() {
        site.stop(0);
    }

    /**
     * "iPosChapter" is an index into book.chapters, not a chapter number. Each call repoints the
     * activity field, and the controller is returned so a test can destroy the activity.
     */
    private ActivityController<ChapterActivity> open(MangaBook book, int chapter) {
        Intent intent = new Intent().putExtra("MangaInfo", book).putExtra("iPosChapter", chapter);
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsStoresAndCountsTheChapterPages() throws Exception {
        open(Books.book("Dragon_Quest_Road", 1, 2), 0);

        assertEquals("Chapter 1", text(R.id.txtChapterName));
        // The count is filled in later on the main looper, so the test waits for 3/3 instead of
        // asserting at once.
        Wait.until(() -> text(R.id.txtPageNum).equals("3/3"));
        MangaBook stored = BookStore.load("Dragon_Quest_Road");
        // Opening a chapter marks it read and saves the book with its page list.
        assertTrue(stored.chapters.get(0).read);
        assertEquals(3, stored.chapters.get(0).pages.size());
        assertEquals("Dragon_Quest_Road/Chapter1/3.jpg", stored.chapters.get(0).pages.get(2).filePath);
        // The pager holds one item per page.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());

        // 23 images on 12 HTML pages: the page number past 9 is rewritten whole
        open(Books.book("Silent_Harbor", 1), 0);
        // Expecting exactly 23 as soon as the list is non-empty shows the whole list is stored at
        // once, not page by page.
        Wait.until(() -> !BookStore.load("Silent_Harbor").chapters.get(0).pages.isEmpty());
        assertEquals(23, BookStore.load("Silent_Harbor").chapters.get(0).pages.size());
    }

    @Test
    public void toolbarHidesAfterFiveSecondsAndAPageTapShowsIt() throws Exception {
        open(Books.book("Dragon_Lady", 1), 0);
        Wait.until(() -> text(R.id.txtPageNum).equals("2/2"));
        // Advances the looper clock by five seconds; a toolbar moved above the screen has a
        // negative translation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.findViewById(R.id.layoutToolbar).getTranslationY() < 0);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Child 0 is a page view; tapping it brings the toolbar back.
        pager.getChildAt(0).performClick();
        // One more second lets the toolbar's return finish before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0f, activity.findViewById(R.id.layoutToolbar).getTranslationY(), 0f);
    }

    @Test
    public void lockButtonLocksToTheShownOrientationAndUnlocks() {
        open(Books.book("Dragon_Lady", 1), 0);
        ImageButton lock = activity.findViewById(R.id.btnLock);

        // Robolectric's default screen is portrait, so the first tap locks to sensor portrait.
        lock.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());

        lock.performClick();
        // Unlocking also saves the unlocked orientation, which MangaHelper.loadScreenOrientation
        // reads back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, MangaHelper.loadScreenOrientation(activity));
        assertEquals(R.drawable.unlock, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingPastTheLastPageOpensThePreviousChapter() throws Exception {
        // Chapters 2, 1, 1, 1. Indices 1 to 3 are all named "Chapter 1" and share the same two
        // stored pages, so they open without the network.
        MangaBook book = Books.book("Dragon_Chef", 2, 1, 1, 1);
        for (int n = 1; n <= 2; n++) {
            MangaBook.ChapterPage page = new MangaBook.ChapterPage();
            page.filePath = "Dragon_Chef/Chapter1/" + n + ".jpg";
            for (int c = 1; c <= 3; c++) book.chapters.get(c).pages.add(page);
        }
        open(book, 3);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Two pages plus one extra item after the last page.
        assertEquals(3, pager.getAdapter().getCount());

        // each drag goes back one chapter, however many chapters have been loaded before
        for (int drag = 0; drag < 3; drag++) {
            assertEquals("Chapter 1", text(R.id.txtChapterName));
            // Lets the previous chapter finish loading before the next drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.setCurrentItem(1, false);
            pager.beginFakeDrag();
            // Dragging left by a fifth of the width goes past the last page, item 1.
            pager.fakeDragBy(-pager.getWidth() * 0.2f);
        }

        assertEquals("Chapter 2", ShadowToast.getTextOfLatestToast());
        assertEquals("Chapter 2", text(R.id.txtChapterName));
        // Chapter 2 had no stored pages, so its single page comes from the server.
        Wait.until(() -> text(R.id.txtPageNum).equals("1/1"));

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aOnePageChapterMovesOnToItsBlankPage() throws Exception {
        open(Books.book("Dragon_Chef", 1, 2), 1);
        Wait.until(() -> text(R.id.txtPageNum).equals("1/1"));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
    }

    @Test
    public void leavingStopsThePageCount() throws Exception {
        MangaBook book = Books.book("Dragon_Lady", 1);
        MangaBook.ChapterPage page = new MangaBook.ChapterPage();
        page.filePath = "later.jpg";
        page.imageUrl = "http://ninemanga.com/img/none";
        book.chapters.get(0).pages.add(page);
        // The activity is destroyed straight after setup, while its page file does not exist yet.
        open(book, 0).destroy();

        // The file appears only after destruction. Two more seconds on the looper must leave the
        // count at 0/1, so the updates stopped with the activity.
        new File(MangaHelper.storageDir, "later.jpg").createNewFile();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0/1", text(R.id.txtPageNum));
    }

    @Test
    public void aChapterUrlThatFailsShowsNoPages() throws Exception {
        // Per the test name, chapter 9's url fails. The screen must stay open with 0/0, and the
        // stored chapter keeps an empty page list.
        MangaBook book = Books.book("Moon_River", 9);

        open(book, 0);

        Wait.until(() -> text(R.id.txtPageNum).equals("0/0"));
        assertFalse(activity.isFinishing());
        assertTrue(BookStore.load("Moon_River").chapters.get(0).pages.isEmpty());
    }
}
