/*
 * Lets the user pick which chapters of the manga passed in the intent to download. On create,
 * chapters before the first read one are pre-marked with status 1 unless already downloaded
 * (status 2), and the list scrolls to that read chapter. The adapter writes checkbox changes
 * straight into the same Chapter objects the activity holds, so the download action saves the
 * statuses the user sees. Download puts the manga id at the front of the stored "DOWNLOAD" list,
 * saves the book, starts the download and finishes with RESULT_OK.
 */
package com.welbeno.manga_english.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaBook.Chapter;
import com.welbeno.manga_english.common.MangaHelper;

import java.util.ArrayList;

public class AddDownloadActivity extends AppCompatActivity {
    MangaBook mangaInfo;
    DownloadAdapter adapter;
    private CheckBox checkAllBox;
    private ListView chapterList;

    /**
     * Stays -1 in the shown code, so no row matches it and none is highlighted.
     */
    private int highlightPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adddownload);
        setRequestedOrientation(MangaHelper.loadScreenOrientation(this));
        //load layout
        checkAllBox = (CheckBox) findViewById(R.id.cbxCheckAll);
        chapterList = (ListView) findViewById(R.id.lstChapters);

        // Checked before the listener is attached, so no callback runs while mangaInfo is still
        // null.
        checkAllBox.setChecked(true);
        checkAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Overwrites every individual choice on chapters not yet downloaded, so toggling
                // this box discards per-row changes.
                for (Chapter chapter : mangaInfo.chapters) {
                    //status 2: already downloaded, 1: marked for download, 0: not marked
                    if (chapter.status != 2)
                        chapter.status = isChecked ? 1 : 0;
                }

                adapter.notifyDataSetChanged();
            }
        });

        //load data
        mangaInfo = (MangaBook) getIntent().getSerializableExtra("MangaInfo");

        // Counts the visited chapters, including the first read one. For chapters [A, B, C read,
        // D], A and B get status 1 and count ends at 3 when the loop breaks at C. If no chapter is
        // read, count equals the list size.
        int count = 0;
        for (Chapter chapter : mangaInfo.chapters) {
        	count++; 
            if (chapter.read) {
                break;
            }

            //auto check the chapters before the first read one, unless already downloaded
            if (chapter.status != 2) {
                chapter.status = 1;
            }
        }

        adapter = new DownloadAdapter(this, mangaInfo, highlightPosition);
        chapterList.setAdapter(adapter);

        // count is the 1-based position of the first read chapter, so count - 1 is its index. In
        // the example, the list scrolls to index 2 (C). When no chapter is read, or the read one
        // is last, no scroll happens.
        if (count < mangaInfo.chapters.size()) {
            if (count > 0)
                count = count - 1;

            chapterList.smoothScrollToPosition(count);
        }

        //init action bar
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.add_download_manga));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_download, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                break;

            case R.id.action_download:
                // Set before the book is saved, so the flag is stored along with the chapter
                // statuses.
                mangaInfo.downloading = true;

                //move the manga to the front of the download queue
                ArrayList<String> list = MangaHelper.preferences.getStringList("DOWNLOAD");     
                
                // Removing the id first keeps it from being listed twice. remove drops only its
                // first occurrence.
                list.remove(mangaInfo.id);
                list.add(0, mangaInfo.id);
                
                MangaHelper.preferences.putStringList("DOWNLOAD", list);
                
                // Saves the chapter statuses chosen on this screen before the download is started
                // for this id.
                BookStore.save(mangaInfo);

                MangaHelper.startDownload(mangaInfo.id);

                // Tells the calling activity that a download was queued.
                setResult(RESULT_OK, new Intent());
                finish();

                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Shows one row per chapter, each with a checkbox bound to chapter.status. It holds the same
     * MangaBook as the activity.
     */
    final class DownloadAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private MangaBook manga;
        private int highlightPosition;


        public DownloadAdapter(Context context, MangaBook manga, int highlightPosition) {
            this.context = context;
            this.manga = manga;
            this.inflater = LayoutInflater.from(this.context);
            this.highlightPosition = highlightPosition;
        }

        @Override
        public final int getCount() {
            return manga.chapters.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; the holder is kept in the row's tag, but its views are looked up
            // again on every call.
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.detail_download_cell, null);

                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //load layout
            holder.nameView = (TextView) convertView.findViewById(R.id.txtChapterName);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxChapter);

            Chapter chapter = manga.chapters.get(position);

            holder.nameView.setText(chapter.name);
            //a recycled row must not report this state change to its previous chapter
            holder.checkBox.setOnCheckedChangeListener(null);
            // Statuses 1 and 2 both show as checked, so downloaded chapters appear checked but
            // disabled.
            holder.checkBox.setChecked(chapter.status != 0);
            // The position in the tag lets the listener below find the chapter of the row's
            // current binding.
            holder.checkBox.setTag(position);

            if (chapter.read) {
                holder.nameView.setAlpha(0.6f);
            } else {
                holder.nameView.setAlpha(1f);
            }

            // Downloaded rows get no new listeners. Together with the reset above, that keeps
            // their status at 2.
            if (chapter.status == 2) {
                holder.checkBox.setEnabled(false);
                convertView.setEnabled(false);
            } else {
                holder.checkBox.setEnabled(true);
                convertView.setEnabled(true);

                //set event listener
                convertView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        // The row's tag is the ViewHolder set when the row was inflated. Toggling
                        // the box fires the checkbox listener, which updates the status.
                        ViewHolder holder = (ViewHolder) v.getTag();

                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                });

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Chapter chapter = manga.chapters.get((Integer) buttonView.getTag());

                        // Reached only for rows that were enabled, so a status of 2 is never
                        // overwritten here.
                        chapter.status = isChecked ? 1 : 0;
                    }
                });
            }

            //set background color for hightlight difference
            if (position == highlightPosition) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            CheckBox checkBox;
        }
    }
}
