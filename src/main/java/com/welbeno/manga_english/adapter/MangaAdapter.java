/*
 * Shows a list of MangaBook rows, filling one cell_manga layout per book from its text fields. For
 * each row it starts a cover download that fills the row's image. The list and the highlighted
 * index are fixed at construction, so a change to either needs a new adapter or a change to the
 * caller's own list object.
 */
package com.welbeno.manga_english.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.common.CoverImageTask;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.util.ArrayList;

/**
 * List rows of books: cover, title, author, last chapter and status. -1 as highlightPosition
 * highlights no row.
 */
public final class MangaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<MangaBook> books;
    /**
     * Index of the row drawn with a light grey background; a value outside 0..size-1 matches no
     * row.
     */
    private int highlightPosition;

    public MangaAdapter(Context context, ArrayList<MangaBook> books, int highlightPosition) {
        this.inflater = LayoutInflater.from(context);
        this.books = books;
        this.highlightPosition = highlightPosition;
    }

    @Override
    public final int getCount() {
        return books.size();
    }

    @Override
    public final Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they are not stable when the caller's list is reordered.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // ListView passes back a scrolled-off row for reuse; a new one is inflated only when none
        // is offered.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_manga, parent, false);
        }

        MangaBook book = books.get(position);

        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(book.title);
        ((TextView) convertView.findViewById(R.id.txtAuthor)).setText(book.author);
        ((TextView) convertView.findViewById(R.id.txtLastChapter)).setText(book.lastChapter);
        ((TextView) convertView.findViewById(R.id.txtStatus)).setText(book.status);

        // covers are cached in thumbDir under the sanitized title
        ImageView cover = (ImageView) convertView.findViewById(R.id.imgCover);
        // A new task starts on every getView, including for reused rows. The thread pool lets
        // several covers load at once instead of one after another on AsyncTask's default serial
        // executor.
        new CoverImageTask(cover).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{book.thumbUrl, book.title + ".jpg", MangaHelper.thumbDir});

        // Both branches set a colour, because a reused row may still carry the grey of the row it
        // showed before.
        convertView.setBackgroundColor(position == highlightPosition ? Color.LTGRAY : Color.TRANSPARENT);

        return convertView;
    }
}
