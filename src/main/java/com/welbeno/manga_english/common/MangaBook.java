/*
 * The book, its chapters and each chapter's pages form one Serializable tree. Passing a book in an
 * intent or saving it in BookStore copies the whole tree at once. Every String field starts as an
 * empty string, so code reading an unfilled field gets "" and never null. Changing fields or their
 * types changes the serialized form that stored rows hold.
 */
package com.welbeno.manga_english.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A manga with its chapters, passed between screens as the intent extra "MangaInfo" and kept whole
 * in the book store under its id.
 */
public final class MangaBook implements Serializable {
	public String id = "";
	public String title = "";
	public String url = "";
	public String author = "";
	public String genres = "";
	public String lastChapter = "";
	public String lastChapterUrl = "";
	public String thumbUrl = "";
	public String status = "";
	/**
	 * True while a download of the book is meant to run. The download tests wait for it to become
	 * false in the stored copy as the sign that the download has ended.
	 */
	public boolean downloading;
	public boolean favorite;
	/**
	 * Chapter order is kept as given. Test books list them newest first, for example Chapter 2
	 * then Chapter 1.
	 */
	public ArrayList<Chapter> chapters = new ArrayList<Chapter>();

	public static final class Chapter implements Serializable {
		public String name = "";
		public String url = "";
		/**
		 * 0: not marked, 1: marked for download, 2: downloaded.
		 */
		public int status;
		/**
		 * Set once the chapter has been opened for reading; ChapterActivityTest checks it in the
		 * stored book.
		 */
		public boolean read;
		/**
		 * Empty until the chapter's page list has been loaded in full. A list that fails partway
		 * is not kept, according to MangaDownloadTaskTest.
		 */
		public ArrayList<ChapterPage> pages = new ArrayList<ChapterPage>();
	}

	public static final class ChapterPage implements Serializable {
		/**
		 * Sanitized path relative to the storage folder, e.g. "id/chapter/1.jpg".
		 */
		public String filePath = "";
		public String imageUrl = "";
	}
}
