/*
 * Builds test books without the network. The id becomes the title with each underscore replaced by
 * a space. One chapter is added per number, in the order given, so book("Dragon_Chef", 2, 1) lists
 * Chapter 2 before Chapter 1.
 */
package com.welbeno.manga_english;

import com.welbeno.manga_english.common.MangaBook;

/** Books as the site stand-in serves them: chapter n is "Chapter n" at /chapter/ID/n-1.html. */
public final class Books {
    public static MangaBook book(String id, int... chapters) {
        MangaBook book = new MangaBook();
        book.id = id;
        book.title = id.replace('_', ' ');
        for (int n : chapters) {
            MangaBook.Chapter chapter = new MangaBook.Chapter();
            chapter.name = "Chapter " + n;
            chapter.url = "http://ninemanga.com/chapter/" + id + "/" + n + "-1.html";
            book.chapters.add(chapter);
        }
        return book;
    }
}
