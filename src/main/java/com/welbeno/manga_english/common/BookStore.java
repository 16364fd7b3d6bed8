/*
 * Keeps MangaBook objects in a SQLite table, one row per book id, with the book Java-serialized
 * into a blob. A single static instance is made by open. load and save then work through it from
 * any caller. save overwrites a whole book, so a caller changes one field by loading the book,
 * changing it and saving it back. Serialization or stream errors surface as IllegalStateException.
 */
package com.welbeno.manga_english.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's book store: one SQLite table that keeps each MangaBook whole (serialized) under its id.
 */
public final class BookStore extends SQLiteOpenHelper {
	/**
	 * Null until open runs; open called again replaces the instance with a new helper.
	 */
	private static BookStore store;

	private BookStore(final Context context) {
		// Database file manga.db at schema version 1. onUpgrade does nothing, so raising this
		// number alone leaves the table unchanged.
		super(context, "manga.db", null, 1);
	}

	/**
	 * Opens the store; the application does this once at start.
	 */
	public static void open(final Context context) {
		store = new BookStore(context);
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// id is the primary key, which lets save replace a book by id instead of adding a second
		// row.
		db.execSQL("CREATE TABLE books (id TEXT PRIMARY KEY, book BLOB NOT NULL)");
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}

	/**
	 * Returns the stored book with this id, or null.
	 */
	public static MangaBook load(final String id) {
		// The id is bound as a query argument rather than pasted into the SQL, so ids with quotes
		// still match.
		final Cursor c = store.getReadableDatabase().rawQuery("SELECT book FROM books WHERE id = ?", new String[]{id});
		try {
			// An unknown id returns null; the finally block still closes the cursor.
			if (!c.moveToFirst()) return null;
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
			// Any exception here, for example a blob that no longer deserializes into the current
			// MangaBook class, is rethrown as IllegalStateException.
			return (MangaBook) in.readObject();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the whole book under its id, replacing what was stored before.
	 */
	public static void save(final MangaBook book) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(book);
			// Closing flushes ObjectOutputStream's buffered data into the byte array; reading
			// bytes before this could give an incomplete object.
			out.close();
			final ContentValues values = new ContentValues();
			values.put("id", book.id);
			values.put("book", bytes.toByteArray());
			// CONFLICT_REPLACE removes any row with the same id before inserting, so the newest
			// book wins.
			store.getWritableDatabase().insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
