/*
 * Downloads one stored book's pending chapters on a background thread created by
 * MangaHelper.startDownload. Chapters with status 1 are taken from the last index to the first.
 * For each one, the page list is scraped once from the chapter's HTML pages, then every image not
 * yet on storage is fetched and saved, and the chapter becomes status 2. The book is saved after
 * each step so that a later run resumes. Cancellation is polled through MangaHelper.isNotQueued,
 * and the finally block clears the downloading flag and hands the slot to the next queued
 * download.
 */
package com.welbeno.manga_english.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welbeno.manga_english.common.MangaBook.Chapter;
import com.welbeno.manga_english.common.MangaBook.ChapterPage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class MangaDownloadTask implements Runnable {
	private String mangaId;
	
	public MangaDownloadTask(final String id) {
		mangaId = id;
	}

	@Override
	public final void run() {
		final MangaBook book = BookStore.load(mangaId);
		if (!book.downloading) {
			// This return comes before the try, so the slot release that finally performs has to
			// be repeated here.
			MangaHelper.activeCount--;
			MangaHelper.startNextDownload();
			return;
		}
		try {
			for (int pos = book.chapters.size() - 1; pos >= 0; pos--) {
				// A return inside the try still runs the finally block.
				if (MangaHelper.isNotQueued(mangaId)) return;
				final Chapter ch = book.chapters.get(pos);
				if (ch.status != 1) continue;
				// The page list is built once. An existing list is reused, so a resumed run skips
				// page discovery. Pages are collected apart and kept only once every HTML page
				// has been read, so a cancelled or failed discovery leaves the list empty.
				if (ch.pages.size() == 0) {
					final ArrayList<ChapterPage> found = new ArrayList<ChapterPage>();
					try {
						String page = ch.url;
						Document mangaPage = Jsoup.connect(page).get();
						Element body = mangaPage.body();
						final Element pageList = body.getElementById("page");
						// Counts the options of the #page selector; a chapter page without that
						// element throws, which ends the whole run.
						final int pageCount = pageList.getElementsByTag("option").size();

						// collect the image of every page of the chapter
						int counter = 1;
						for (int j = 1; j <= pageCount; j++) {
							if (MangaHelper.isNotQueued(mangaId)) return;
							if (j > 1) {
								// E.g. '.../2.html' becomes '.../3.html' when j is 3.
								page = page.replaceAll("\\d+.html", j + ".html");
								mangaPage = Jsoup.connect(page).get();
								body = mangaPage.body();
							}
							final Elements images = body.getElementsByClass("pic_box");
							for (final Element e : images) {
								final ChapterPage cp = new ChapterPage();
								// counter runs on across all HTML pages, so book 'abc' and chapter
								// 'Ch 1' give 'abc/Ch1/5.jpg' for the fifth image once the filter
								// has run.
								String filePath = book.id + '/' + ch.name + '/' + counter + ".jpg";
								filePath = filePath.replaceAll("[^A-Za-z0-9_/.-]+", "");
								String srcImage = e.getElementsByTag("img").first().attr("src");
								cp.filePath = filePath;
								cp.imageUrl = srcImage;
								found.add(cp);
								counter++;
							}
						}
						ch.pages.addAll(found);
						BookStore.save(book);
					} catch (final Exception ex) {
						ex.printStackTrace();
						throw ex;
					}
				}
				for (final ChapterPage cp : ch.pages) {
					if (MangaHelper.isNotQueued(mangaId)) return;
					// Files that already exist are skipped, so a resumed run fetches only the
					// missing images.
					if (!MangaHelper.fileExists(cp.filePath, MangaHelper.storageDir)) {
						try (final InputStream input = new URL(cp.imageUrl).openStream()) {
							final Bitmap bitmap = BitmapFactory.decodeStream(input);
							MangaHelper.saveBitmap(bitmap, cp.filePath, MangaHelper.storageDir); // store to external storage
						} catch (final Exception e) {
							Log.e("Error", String.valueOf(e.getMessage()));
							e.printStackTrace();
							// Rethrowing stops the whole book with this chapter still at status 1,
							// so the next run retries it.
							throw e;
						}
					}
				}
				ch.status = 2;
				BookStore.save(book);
			}
		} catch (final Exception e) {
			Log.e("DownloadManga", String.valueOf(e.getMessage()));
		} finally {
			book.downloading = false;
			BookStore.save(book);
			MangaHelper.activeCount--;
			MangaHelper.startNextDownload();
		}
	}
}
