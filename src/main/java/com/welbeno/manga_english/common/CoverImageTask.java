package com.welbeno.manga_english.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.welbeno.manga_english.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Argument 0 is the image URL, 1 is the relative file path, and the optional 2 is the directory to
 * cache in.
 */
public final class CoverImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	/**
	 * Loads cover bitmap from local folder, external storage or internet.
	 */
	private final static Bitmap loadBitmap(final String... strings) {
		Bitmap bitmap = null; // main bitmap
		boolean defaultResolution = true;
		String thumbsDir = "";
		if (strings.length > 2) thumbsDir = strings[2];
		// first try - load from thumbs
		bitmap = MangaHelper.loadThumbnail(strings[1], thumbsDir);
		if (bitmap == null) {
			// second try - load from storage
			bitmap = MangaHelper.loadThumbnail(strings[1], MangaHelper.storageDir);
		}
		if (bitmap == null) {
			// third try - download from url
			if (thumbsDir != MangaHelper.thumbDir) defaultResolution = false;
			try {
				// try to save resources - resize bitmap on load
				int resWidth = 100, resHeight = 120;
				if (!defaultResolution) {
					final DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
					resWidth = m.widthPixels;
					resHeight = m.heightPixels;
				}
				// first try to get image resolution
				InputStream input = new URL(strings[0]).openStream();
				final Options options = new Options();
				options.inJustDecodeBounds = true;
				// The bounds-only decode consumes the stream, so it is reopened for the real
				// decode.
				BitmapFactory.decodeStream(input, null, options);
				options.inSampleSize = MangaHelper.calculateInSampleSize(options, resWidth, resHeight);
				options.inJustDecodeBounds = false; // decode now whole image
				input.close();
				// second try - load bitmap with sample size
				input = new URL(strings[0]).openStream();
				bitmap = BitmapFactory.decodeStream(input, null, options);
				input.close();
				// save to thumbs folder or external storage
				MangaHelper.saveBitmap(bitmap, strings[1], thumbsDir);
			} catch (final Exception e) {
				Log.e("DownloadImageTask Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public CoverImageTask(final ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected final void onPreExecute() {
		imageView.setImageResource(R.drawable.loading);
	}

	@Override
	protected final Bitmap doInBackground(final String... strings) {
		return loadBitmap(strings);
	}

	@Override
	protected final void onPostExecute(final Bitmap bitmap) {
		// A failed load leaves the placeholder instead of the loading image.
		if (bitmap != null) imageView.setImageBitmap(bitmap);
		else imageView.setImageResource(R.drawable.placeholder);
	}
}
