/*
 * Robolectric tests of MangaHelper's static helpers and the classes beside it: cover loading,
 * progress and storage labels, merging a fetched book with the stored one, path checks,
 * preferences, genre exclusion, device checks, sample sizes, touch feedback and pager scrolling.
 * Background tasks are awaited with Wait.until, which runs the main looper until their result
 * shows on a view. The tests share static state in MangaHelper, so excludedWords is reset after
 * each test and storageDir is restored in a finally block.
 */
package com.welbeno.manga_english.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbeno.manga_english.Books;
import com.welbeno.manga_english.R;
import com.welbeno.manga_english.Wait;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MangaHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // excludedWords is static; without this reset the rules set in
        // preferencesAndExclusionRules would stay in force for later tests.
        MangaHelper.excludedWords = "";
    }

    private static Bitmap bitmap() {
        // Its width of 8 is what identifies this bitmap when it comes back from storage.
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void coverImageTaskFallsBackFromCacheToStorageToPlaceholder() throws Exception {
        String cache = new File(context.getCacheDir(), "covers").getPath();
        ImageView view = new ImageView(context);
        // Arguments are the URL, the relative path and the cache folder; with nothing cached or
        // stored and no image from the URL, the task ends on the placeholder resource.
        new CoverImageTask(view).execute("http://127.0.0.1:9/none.png", "a/b.jpg", cache);
        Wait.until(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.placeholder);

        // Saved under the same relative path in storageDir, so the second run finds it there even
        // though the URL still gives nothing.
        assertTrue(MangaHelper.saveBitmap(bitmap(), "a/b.jpg", MangaHelper.storageDir));
        new CoverImageTask(view).execute("http://127.0.0.1:9/none.png", "a/b.jpg", cache);
        Wait.until(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 8);
    }

    @Test
    public void progressAndStorageLabels() throws Exception {
        MangaBook book = Books.book("Dragon_Chef", 4, 3, 2, 1);
        int[] statuses = {2, 1, 0, 2};
        // Chapter statuses become 2, 1, 0, 2, for which the task is expected to show 66%.
        for (int i = 0; i < 4; i++) book.chapters.get(i).status = statuses[i];
        BookStore.save(book);
        TextView progress = new TextView(context);
        new MangaHelper.ChapterProgressTask(progress).execute("Dragon_Chef");
        Wait.until(() -> progress.getText().toString().equals("66%"));

        File dir = new File(MangaHelper.storageDir, "sized");
        dir.mkdirs();
        // 2048 bytes in the folder give "2 KB"; a path that does not exist gives "0 bytes" rather
        // than an error.
        Files.write(new File(dir, "page.jpg").toPath(), new byte[2048]);
        TextView size = new TextView(context);
        new MangaHelper.StorageTextLoader(size).execute(dir.getPath());
        Wait.until(() -> size.getText().toString().equals("2 KB"));
        new MangaHelper.StorageTextLoader(size).execute(new File(dir, "missing").getPath());
        Wait.until(() -> size.getText().toString().equals("0 bytes"));
    }

    @Test
    public void fillMissingPagesKeepsFetchedPagesAndRefreshTakesStoredChapters() {
        MangaBook stored = Books.book("Moon_River", 2, 1);
        stored.downloading = true;
        // Each stored chapter gets one page, so there are pages to copy into the fetched book.
        for (MangaBook.Chapter chapter : stored.chapters) chapter.pages.add(new MangaBook.ChapterPage());
        BookStore.save(stored);

        MangaBook fetched = Books.book("Moon_River", 2, 1, 0);
        MangaBook.ChapterPage own = new MangaBook.ChapterPage();
        fetched.chapters.get(1).pages.add(own);
        // The first chapter takes the stored page, the second keeps its own page, the third, which
        // the stored book lacks, stays empty, and the stored downloading flag is not taken over.
        MangaHelper.fillMissingPages(fetched);
        assertFalse(fetched.downloading);
        assertEquals(1, fetched.chapters.get(0).pages.size());
        assertSame(own, fetched.chapters.get(1).pages.get(0));
        assertTrue(fetched.chapters.get(2).pages.isEmpty());

        // Unlike fillMissingPages, this takes the stored downloading flag and replaces the second
        // chapter's own page, while the fetched book keeps its three chapters.
        MangaHelper.refreshChapter(fetched);
        assertTrue(fetched.downloading);
        assertFalse(fetched.chapters.get(1).pages.contains(own));
        assertEquals(3, fetched.chapters.size());

        // A fetched book with no chapters comes back with the stored book's two.
        MangaBook empty = MangaHelper.fillMissingPages(Books.book("Moon_River"));
        assertEquals(2, empty.chapters.size());
        // With nothing stored under the id, downloading stays false.
        MangaBook unknown = MangaHelper.refreshChapter(Books.book("Unknown", 1));
        assertFalse(unknown.downloading);
    }

    @Test
    public void filesAreSanitisedAndKeptInsideTheirFolder() {
        String other = new File(context.getCacheDir(), "other").getPath();
        // Spaces are removed from the path, and an empty folder puts the file in storageDir.
        assertTrue(MangaHelper.saveBitmap(bitmap(), "One Piece/Ch 1.jpg", ""));
        assertTrue(new File(MangaHelper.storageDir, "OnePiece/Ch1.jpg").exists());
        // The file is found even when another folder is named, since the lookup also reaches
        // storageDir.
        assertTrue(MangaHelper.fileExists("One Piece/Ch 1.jpg", other));
        assertFalse(MangaHelper.fileExists("One Piece/Ch 2.jpg", other));
        assertNotNull(MangaHelper.loadThumbnail("One Piece/Ch 1.jpg", null));

        // A path climbing out of its folder is refused and nothing is written beside it.
        assertFalse(MangaHelper.saveBitmap(bitmap(), "../escape.jpg", other));
        assertFalse(new File(context.getCacheDir(), "escape.jpg").exists());
        assertNull(MangaHelper.loadThumbnail("../OnePiece/Ch1.jpg", other + "/x"));

        String storage = MangaHelper.storageDir;
        // With storageDir empty and no folder given, there is nowhere to save or load, so both
        // fail.
        MangaHelper.storageDir = "";
        try {
            assertFalse(MangaHelper.saveBitmap(bitmap(), "a.jpg", null));
            assertNull(MangaHelper.loadThumbnail("a.jpg", ""));
        } finally {
            MangaHelper.storageDir = storage;
        }
    }

    @Test
    public void preferencesAndExclusionRules() {
        MangaHelper.preferences.putStringList("LIST", new ArrayList<>(Arrays.asList("a b", "c")));
        assertEquals(Arrays.asList("a b", "c"), MangaHelper.preferences.getStringList("LIST"));
        // A key never written gives an empty list, not null.
        assertTrue(MangaHelper.preferences.getStringList("NONE").isEmpty());

        // With nothing saved, the orientation defaults to SCREEN_ORIENTATION_SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, MangaHelper.loadScreenOrientation(context));
        MangaHelper.saveScreenOrientation(context, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, MangaHelper.loadScreenOrientation(context));

        // An empty genre string counts as excluded even when no words are excluded.
        assertFalse(MangaHelper.isNotExcluded(""));
        assertTrue(MangaHelper.isNotExcluded("Horror"));
        MangaHelper.excludedWords = "Horror;Drama";
        // Entries are split on ';' and any one of them found in the genres excludes the book.
        assertFalse(MangaHelper.isNotExcluded("Action, Drama"));
        assertTrue(MangaHelper.isNotExcluded("Action, Comedy"));
        MangaHelper.excludedWords = "Horror;;Drama";
        // The empty entry between ";;" makes even "Action" count as excluded.
        assertFalse(MangaHelper.isNotExcluded("Action"));
    }

    @Test
    public void deviceChecksAndSampleSize() {
        assertTrue(MangaHelper.isNetworkAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MangaHelper.isNetworkAvailable(context));
        // A read-only mount still counts as mounted; only other states give false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(MangaHelper.isExternalStorageMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(MangaHelper.isExternalStorageMounted());
        assertFalse(MangaHelper.isLargeScreen(context));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 1200;
        // Scaling 1000 by 1200 down to 100 by 120 gives a sample size of 8, and asking for the
        // full size gives 1.
        assertEquals(8, MangaHelper.calculateInSampleSize(options, 100, 120));
        assertEquals(1, MangaHelper.calculateInSampleSize(options, 1000, 1200));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreen() {
        assertTrue(MangaHelper.isLargeScreen(context));
    }

    @Test
    public void pressFeedbackAndPagerScrolling() {
        PressFeedbackListener listener = new PressFeedbackListener();
        ImageView image = new ImageView(context);
        View plain = new View(context);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0);

        // onTouch returns false so the view's own touch handling still runs; an ImageView is
        // tinted with a colour filter rather than dimmed.
        assertFalse(listener.onTouch(image, down));
        assertNotNull(image.getColorFilter());
        listener.onTouch(plain, down);
        // A plain view is dimmed to 0.7 alpha on down and restored to 1 on up or cancel.
        assertEquals(0.7f, plain.getAlpha(), 0f);
        listener.onTouch(plain, up);
        assertEquals(1f, plain.getAlpha(), 0f);
        // a press that ends in a scroll ends with a cancel
        listener.onTouch(plain, down);
        listener.onTouch(plain, MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(1f, plain.getAlpha(), 0f);

        // the page reports it can scroll right only; a drag to the left (dx < 0) asks for that
        HorizontalScrollable page = new HorizontalScrollable(context) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return direction > 0;
            }
        };
        ExtendedViewPager pager = new ExtendedViewPager(context);
        assertTrue(pager.canScroll(page, false, -5, 0, 0));
        // A drag to the right asks the page to scroll left, which it refuses.
        assertFalse(pager.canScroll(page, false, 5, 0, 0));
    }

    @Test
    public void storeVersionCheckRefusesWithoutTheStore() {
        // With no store app under Robolectric the check fails and writes no ValidData into the
        // MangaInfo preferences.
        assertFalse(MangaHelper.checkStoreVersion(context));
        assertFalse(context.getSharedPreferences("MangaInfo", 0).contains("ValidData"));
    }
}
