/*
 * Sets MangaHelper's static fields before any screen opens, because Application.onCreate runs
 * before any activity: the preference store, two external folders, a pages folder in the cache,
 * and finally the BookStore.
 */
package com.welbeno.manga_english;

import android.app.Application;

import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaHelper;
import com.welbeno.manga_english.common.StringListPrefs;

import java.io.File;

/**
 * Sets MangaHelper going before any screen starts: preferences, the app's folders and the book
 * store.
 */
public final class MangaApplication extends Application {
	@Override
	public final void onCreate() {
		super.onCreate();
		MangaHelper.preferences = new StringListPrefs(this);
		MangaHelper.storageDir = getExternalFilesDir("downloads").getPath();
		MangaHelper.thumbDir = getExternalFilesDir("thumbs").getPath();
		MangaHelper.downloadDir = new File(getCacheDir(), "pages").getPath();
		// BookStore.load and save dereference the static store, so they fail until this call has
		// run.
		BookStore.open(this);
	}
}
