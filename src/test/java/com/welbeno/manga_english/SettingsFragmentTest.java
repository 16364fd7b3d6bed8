/*
 * Robolectric tests for the settings list that MainActivity shows once its settings menu item is
 * chosen. Setup saves a book marked as downloading with three chapters, lists its id under
 * DOWNLOAD and writes one 2048-byte page into storage, so every test starts with known downloads
 * to size and delete. The row and value helpers build rows straight from the list's adapter, and
 * answerDelete drives the storage row's confirmation dialog. The tests then check the rows' labels
 * and intents, the orientation control, and what each dialog answer does to the files, the
 * DOWNLOAD list and the saved book.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbeno.manga_english.activity.MainActivity;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private ListView list;
    private File page;

    @Before
    public void openSettings() throws Exception {
        MangaBook book = new MangaBook();
        book.id = "Dragon_Lady";
        book.downloading = true;
        // Statuses go in as 2, 1, 0; after a confirmed delete the test expects 1, 1, 0, so only
        // the first chapter's status should change.
        for (int status : new int[]{2, 1, 0}) {
            MangaBook.Chapter chapter = new MangaBook.Chapter();
            chapter.status = status;
            book.chapters.add(chapter);
        }
        BookStore.save(book);
        MangaHelper.preferences.putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList(book.id)));
        page = new File(MangaHelper.storageDir, "Dragon_Lady/Chapter1/1.jpg");
        page.getParentFile().mkdirs();
        // 2048 zero bytes, so the storage row reads "2 KB" until the downloads are deleted.
        Files.write(page.toPath(), new byte[2048]);

        activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Runs the work the menu action posted, so the settings fragment's views exist before the
        // list is looked up.
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.listSetting);
    }

    /**
     * A null convert view makes the adapter build a new row on each call, so a row fetched after a
     * change shows the adapter's current state.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String value(int position) {
        return ((TextView) row(position).findViewById(R.id.item_value)).getText().toString();
    }

    /** Taps the storage row and answers its question with the given button. */
    private void answerDelete(int button) {
        // Position 1 is the storage-size row; clicking it opens the delete question.
        list.performItemClick(row(1), 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all downloaded chapters?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets the work posted by the button run before the caller asserts on files and
        // preferences.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsAndTheirIntents() {
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("2 KB", value(1));
        assertEquals("1.0.4", value(7));
        // Row 2 is disabled in the adapter, so it takes no clicks.
        assertFalse(list.getAdapter().isEnabled(2));

        list.performItemClick(row(3), 3, 0);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // intent its own click started.
        assertEquals("market://details?id=com.welbeno.manga_english",
                shadowOf(activity).getNextStartedActivity().getDataString());

        list.performItemClick(row(4), 4, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Manga English", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.welbeno.manga_english",
                share.getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(row(5), 5, 0);
        assertEquals("market://search?q=pub:Sample-Studio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void orientationChoiceIsSavedAndApplied() {
        RadioGroup segments = row(0).findViewById(R.id.segmentControl);
        assertEquals(R.id.btnBoth, segments.getCheckedRadioButtonId());

        // Checking a button fires the group's change listener, which must both save the choice and
        // apply it to the activity.
        segments.check(R.id.btnLandscape);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, MangaHelper.loadScreenOrientation(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A freshly built row must show the saved choice, not only the radio group that was
        // tapped.
        assertEquals(R.id.btnLandscape, ((RadioGroup) row(0).findViewById(R.id.segmentControl)).getCheckedRadioButtonId());
    }

    @Test
    public void yesDeletesDownloadsAndResetsTheirBooks() {
        answerDelete(AlertDialog.BUTTON_POSITIVE);

        assertFalse(page.exists());
        assertEquals("0 bytes", value(1));
        assertTrue(MangaHelper.preferences.getStringList("DOWNLOAD").isEmpty());
        MangaBook book = BookStore.load("Dragon_Lady");
        assertFalse(book.downloading);
        assertEquals(1, book.chapters.get(0).status);
        assertEquals(1, book.chapters.get(1).status);
        assertEquals(0, book.chapters.get(2).status);
    }

    @Test
    public void yesWithTheStorageFolderGoneStillResetsTheList() throws Exception {
        // Removes the whole storage folder first, so the delete finds no files; the DOWNLOAD list
        // must still be emptied.
        FileUtils.deleteDirectory(new File(MangaHelper.storageDir));

        answerDelete(AlertDialog.BUTTON_POSITIVE);

        assertTrue(MangaHelper.preferences.getStringList("DOWNLOAD").isEmpty());
    }

    @Test
    public void noLeavesEverything() {
        // Answering no must leave the page, its size label, the list and the book's downloading
        // flag as setup made them.
        answerDelete(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(page.exists());
        assertEquals("2 KB", value(1));
        assertEquals(Arrays.asList("Dragon_Lady"), MangaHelper.preferences.getStringList("DOWNLOAD"));
        assertTrue(BookStore.load("Dragon_Lady").downloading);
    }
}
