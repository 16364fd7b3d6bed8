/*
 * Static helpers shared by the app's screens and background tasks. Downloads run through a
 * per-book thread map and the activeCount counter: startDownload queues a MangaDownloadTask thread
 * and starts it only while three or fewer are counted. Each finishing task decrements the counter
 * and calls startNextDownload, and cancelDownload removes the entry, which the task polls through
 * isNotQueued. Image files are written and read under a base directory after every character
 * outside letters, digits, '_', '/', '.' and '-' is stripped, and paths that resolve outside that
 * directory are refused. The rest merges stored book data, reports storage size and chapter
 * progress, and reads or writes preferences.
 */
package com.welbeno.manga_english.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.welbeno.manga_english.common.MangaBook.Chapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;

public final class MangaHelper {
	public static String mainUrl = "";
	public static String catalogUrl = "";
	/**
	 * Base directory used by saveBitmap, loadThumbnail and fileExists when no directory is given;
	 * while it is empty, saveBitmap returns false and loadThumbnail returns null.
	 */
	public static String storageDir = "";
	public static String thumbDir = "";
	public static String downloadDir = "";
	/**
	 * Semicolon-separated words read by isNotExcluded.
	 */
	public static String excludedWords = "";
	/**
	 * Counts downloads that have started but not finished, plus queued threads not yet started.
	 * startDownload increments it; a finishing MangaDownloadTask decrements it, and so does
	 * cancelDownload for a thread that never started.
	 */
	public static int activeCount = 0;
	public static StringListPrefs preferences;

	/**
	 * Compares the installed versionName with the version text scraped from the app's store page.
	 * Returns false when the local version is higher, or when anything fails (network, the
	 * 3-second timeout, a missing element, an unparsable version). Otherwise it records
	 * ValidData=true in the MangaInfo preferences and returns true.
	 */
	public static boolean checkStoreVersion(final Context c) {
		boolean fullEdition = true;
		final SharedPreferences prefsMangaInfo = c.getSharedPreferences("MangaInfo", 0);
		try {
			final PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			final String localVersion = packageInfo.versionName;
			final String slayVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + c.getPackageName() + "&hl=en")
					  .timeout(3000)
					  .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					  .referrer("http://www.google.com")
					  .get()
					  .select("div[itemprop=softwareVersion]")
					  .first()
					  .ownText();

			final long localVersionValue = parseVersion(localVersion);
			final long slayVersionValue = parseVersion(slayVersion);
			if (localVersionValue > slayVersionValue)
				fullEdition = false;
			if (fullEdition) {
				final Editor e = prefsMangaInfo.edit();
				e.putBoolean("ValidData", true);
				e.apply();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return fullEdition;
	}

	/**
	 * Turns a dotted version into one number by giving each part two decimal digits, so '1.2.3'
	 * becomes (1*100+2)*100+3 = 10203 and '1.10' becomes 110. A part of 100 or more overlaps the
	 * next part's digits, and a non-numeric part throws NumberFormatException.
	 */
	private static long parseVersion(String version) {
		long result;
		version = version.trim();
		if (version.contains(".")) {
			final int index = version.lastIndexOf(".");
			final long firstNumber = parseVersion(version.substring(0, index));
			final long lastNumber = parseVersion(version.substring(index + 1));
			result = (firstNumber * 100) + lastNumber;
		} else
			result = Long.valueOf(version);
		return result;
	}

	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				  .getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager
				  .getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns false for an empty value or for one that contains any listed word, e.g. with
	 * excludedWords 'x;y' the value 'axb' is excluded; an empty list excludes nothing. Matching is
	 * a case-sensitive substring test.
	 */
	public static boolean isNotExcluded(final String value) {
		if (value.isEmpty()) return false;
		if (excludedWords.isEmpty()) return true;
		final String[] excluded = excludedWords.split(";");
		for (final String e : excluded)
			if (value.contains(e)) return false;
		return true;
	}

	/**
	 * Keyed by book id. Entries stay after their thread ends, and only cancelDownload removes
	 * them, so isNotQueued turns true only after a cancel.
	 */
	private static Map<String, Thread> downloadThreads = new HashMap<String, Thread>();

	/**
	 * Replaces any earlier thread for the same id, then counts the new one. With four calls, the
	 * first three start and the fourth stays in state NEW until a running task ends and
	 * startNextDownload picks it.
	 */
	public static synchronized void startDownload(final String id) {
		if (downloadThreads.containsKey(id)) cancelDownload(id);
		final Thread t = new Thread(new MangaDownloadTask(id));
		downloadThreads.put(id, t);
		activeCount++;
		if (activeCount <= 3) t.start();
	}

	/**
	 * MangaDownloadTask polls this between steps so that it stops once its id has been cancelled.
	 */
	public static synchronized boolean isNotQueued(final String id) {
		return !downloadThreads.containsKey(id);
	}

	/**
	 * Starts at most one queued thread per call: the first NEW one in HashMap iteration order,
	 * which need not match queuing order. Finished threads left in the map fail the state test.
	 */
	public static synchronized void startNextDownload() {
		for (final Thread t : downloadThreads.values()) {
			// only a queued thread that was never started can be started
			if (t.getState() == Thread.State.NEW) {
				t.start();
				return;
			}
		}
	}

	/**
	 * Interrupting the thread and removing its entry make a running task return at its next
	 * isNotQueued check, after which its finally block decrements activeCount. A thread that never
	 * started has no such block to run, so its count is released here.
	 */
	public static synchronized void cancelDownload(final String id) {
		final Thread t = downloadThreads.get(id);
		if (t != null) {
			t.interrupt();
			downloadThreads.remove(id);
			if (t.getState() == Thread.State.NEW) activeCount--;
			startNextDownload();
		}
	}

	/**
	 * Copies stored page lists into the given book's chapters that have none, matching chapters by
	 * name; a book with no chapters takes all the stored ones. A missing or id-less stored book
	 * leaves the book unchanged, and the same instance is returned.
	 */
	public static MangaBook fillMissingPages(final MangaBook book) {
		final MangaBook dbBook = BookStore.load(book.id);
		if (dbBook != null && dbBook.id.isEmpty() == false) {
			if (book.chapters.size() == 0)
				book.chapters.addAll(dbBook.chapters);
			else
				for (int i = 0; i < book.chapters.size(); i++) {
					final Chapter ch = book.chapters.get(i);
					for (final Chapter dbCh : dbBook.chapters) {
						if (ch.name.equals(dbCh.name)) {
							if (ch.pages.size() == 0) ch.pages.addAll(dbCh.pages);
							break;
						}
					}
				}
		}
		return book;
	}

	/**
	 * Like fillMissingPages, but replaces each name-matched chapter with the stored Chapter
	 * object, so its status and pages come along, and copies the stored downloading and favorite
	 * flags.
	 */
	public static MangaBook refreshChapter(final MangaBook book) {
		final MangaBook dbBook = BookStore.load(book.id);
		if (dbBook != null && dbBook.id.isEmpty() == false) {
			book.downloading = dbBook.downloading;
			book.favorite = dbBook.favorite;
			if (book.chapters.size() == 0)
				book.chapters.addAll(dbBook.chapters);
			else
				for (int i = 0; i < book.chapters.size(); i++) {
					final Chapter ch = book.chapters.get(i);
					for (final Chapter dbCh : dbBook.chapters) {
						if (ch.name.equals(dbCh.name)) {
							// Removing and reinserting at i keeps the list size and order, so the
							// index loop stays aligned.
							book.chapters.remove(i);
							book.chapters.add(i, dbCh);
							break;
						}
					}
				}
		}
		return book;
	}

	/**
	 * Checks if file (with specified path) exists in specified location.
	 * If destDir is empty then storageDir is used.
	 * If file is not found is destDir we also check storageDir.
	 */
	public static boolean fileExists(final String filePath, String destDir) {
		if (destDir == null || destDir.isEmpty()) destDir = storageDir;
		// Uses the same filter as saveBitmap, so a name like 'A: B/1.jpg' maps to the same
		// 'AB/1.jpg' file on both sides.
		String path = filePath.replaceAll("[^A-Za-z0-9_/.-]+", "");
		File file = new File(destDir, path);
		boolean result = file.exists();
		if (!result && !destDir.equals(storageDir)) { // if not found, check in storage
			file = new File(storageDir, path);
			result = file.exists();
		}
		return result;
	}

	/**
	 * Tries to save bitmap on external storage.
	 * If destDir is empty storageDir is used.
	 */
	public static boolean saveBitmap(final Bitmap sourceImage, final String filePath, String destDir) {
		if (destDir == null || destDir.isEmpty()) destDir = storageDir; // use external storage
		// Reached when destDir and storageDir are both empty.
		if (destDir.isEmpty()) return false;
		try {
			final File location = new File(destDir);
			if (!location.exists())
				location.mkdirs();
			final String path = filePath.replaceAll("[^A-Za-z0-9_/.-]+", "");
			final File imagePath = new File(destDir + "/" + path);
			// Refuses paths whose canonical form lands outside destDir, such as '../x.png', which
			// passes the character filter.
			if (!isWithinDir(location, imagePath)) return false;
			if (path.contains("/")) {
				final String subDir = path.substring(0, path.lastIndexOf("/"));
				File subLocation = new File(destDir + "/" + subDir);
				if (!subLocation.exists())
					subLocation.mkdirs();
			}
			imagePath.createNewFile();
			try (final OutputStream fout = new FileOutputStream(imagePath)) {
				// PNG is lossless, so the quality argument has no effect; the file is written as
				// PNG whatever its extension.
				sourceImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
				fout.flush();
			}
			return true;
		} catch (final Exception e) {
			Log.e("saveToExternalStorage", String.valueOf(e.getMessage()));
		}
		return false;
	}

	private static boolean isWithinDir(final File baseDir, final File file) {
		try {
			final String basePath = baseDir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as '/a/thumbs2/x' from counting as
			// inside '/a/thumbs'. Canonical paths resolve '..' first, and any IOException counts
			// as outside.
			final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (final IOException e) {
			return false;
		}
	}

	/* Checks if external storage is available, at least for reading */
	public static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Loads bitmap from specified location.
	 * If destDir is empty then storageDir is used.
	 */
	public static Bitmap loadThumbnail(final String path, String destDir) {
		// Returns null when both directories are empty, when the path resolves outside destDir, or
		// when the file is missing or cannot be decoded. Unlike fileExists it does not fall back
		// to storageDir, which is why CoverImageTask calls it twice.
		if (destDir == null || destDir.isEmpty()) destDir = storageDir; // load from storageDir (external storage)
		Bitmap bitmap = null;
		try {
			if (!destDir.isEmpty()) {
				final String file = destDir + "/" + path.replaceAll("[^A-Za-z0-9_/.-]+", "");
				if (isWithinDir(new File(destDir), new File(file)))
					bitmap = BitmapFactory.decodeFile(file);
			}
		} catch (final Exception e) {
			Log.e("getThumbnail() external", String.valueOf(e.getMessage()));
		}
		return bitmap;
	}

	/**
	 * Asynchronously shows the size of the given storage path.
	 */
	public static final class StorageTextLoader extends AsyncTask<String, Void, String> {
		private TextView textView;

		public StorageTextLoader(final TextView textView) {
			this.textView = textView;
		}

		@Override
		protected final void onPreExecute() {
		}

		/**
		 * Returns the readable size of the given path, or the size 0 if it does not exist.
		 * Returns an empty string on error.
		 */
		private final static String loadSizeText(final String... strings) {
			// The size is measured for the filtered path; a leading '/' survives the filter, so
			// absolute paths stay absolute.
			final String filePath = strings[0].replaceAll("[^A-Za-z0-9_/.-]+", "");
			final File file = new File(filePath);
			String result = "";
			try {
				// sizeOf sums a directory's contents. byteCountToDisplaySize rounds down to whole
				// units, so 1536 bytes shows '1 KB', and a missing path shows '0 bytes'.
				result = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOf(file) : 0L);
			} catch (final Exception e) {
				Log.e("loadStorage", String.valueOf(e.getMessage()));
			}
			return result;
		}

		@Override
		protected final String doInBackground(final String... strings) {
			return loadSizeText(strings);
		}

		@Override
		protected final void onPostExecute(final String result) {
			textView.setText(result);
		}
	}

	/**
	 * Asynchronously loads the percentage of downloaded chapters among the stored book's marked chapters.
	 */
	public static final class ChapterProgressTask extends AsyncTask<String, Void, String> {
		private TextView progressLabel;

		public ChapterProgressTask(final TextView progressLabel) {
			this.progressLabel = progressLabel;
		}

		@Override
		protected final void onPreExecute() {
		}

		/**
		 * Counts chapters with a non-zero status and how many of them are downloaded.
		 */
		private final static String loadChapters(final String... strings) {
			int chapterCount = 0;
			int downloadedCount = 0;
			String result = "0%";
			final MangaBook dbBook = BookStore.load(strings[0]);
			for (final Chapter ch : dbBook.chapters) {
				// Chapters with status 0 are left out; 1 is pending and 2 is downloaded, the same
				// values MangaDownloadTask uses.
				if (ch.status != 0) {
					chapterCount++;
					if (ch.status == 2) downloadedCount++;
				}
			}
			if (chapterCount > 0) {
				// Integer division truncates, so 3 of 7 gives 300/7 = 42%; with no counted
				// chapters the result stays 0%.
				final int p = downloadedCount * 100 / chapterCount;
				result = p + "%";
			}
			return result;
		}

		@Override
		protected final String doInBackground(final String... strings) {
			return loadChapters(strings);
		}

		@Override
		protected final void onPostExecute(final String result) {
			progressLabel.setText(result);
		}
	}

	/**
	 * Returns the largest power of two that still leaves the decoded image larger than the target
	 * in both dimensions, using bounds from an inJustDecodeBounds pass. E.g. 1000x1200 for a
	 * 100x120 target: the halves 500x600 allow 2, 4 and 8 (125x150), and the loop stops before 16
	 * because 62 is not over 100, so the result is 8. An image already within the target gets 1.
	 */
	public static int calculateInSampleSize(final Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static boolean isLargeScreen(final Context c) {
		final Configuration config = c.getResources().getConfiguration();
		// True for the large and xlarge size classes.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void saveScreenOrientation(final Context context, final int screenOrientation) {
		final SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		final Editor e = prefs.edit();
		e.putInt("Screen-Orientation", screenOrientation);
		e.apply();
	}

	/**
	 * Shares the MangaInfo preferences file with checkStoreVersion; until a value is saved, the
	 * sensor-driven orientation is returned.
	 */
	public static int loadScreenOrientation(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		return prefs.getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
