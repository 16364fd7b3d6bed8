/*
 * Lists recently opened books. onCreateView wires an empty backing list to a MangaAdapter. Each
 * onResume starts a RecentLoadTask, which reads the stored ids on a pool thread, loads each book
 * through BookStore and swaps the results into that same list on the UI thread. A loading footer
 * stays on the list while the task runs, and the clear menu action empties both the stored id list
 * and the shown list.
 */
package com.welbeno.manga_english.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.adapter.MangaAdapter;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.util.ArrayList;

/**
 * Shows the entries stored under the "RECENT" preference key; the list is reloaded each time onResume()
 * runs.
 */
public final class RecentFragment extends Fragment {

    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps holding the same instance.
     */
    private ArrayList<MangaBook> recentList;

    private ListView listView;
    private MangaAdapter adapter;
    private View loadingView;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_recent, container, false);

        // Needed so onOptionsItemSelected receives the clear action from the options menu.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.mangaList);
        recentList = new ArrayList<>();
        loadingView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), recentList, -1);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public final void onResume() {
        // Uses the thread pool instead of the serial default executor; the empty array only fills
        // the varargs parameter and doInBackground ignores it. A new task starts on every resume,
        // so coming back to this screen picks up books opened elsewhere.
        new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        super.onResume();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            // Stores an empty list instead of removing the key, so later loads iterate over zero
            // ids.
            MangaHelper.preferences.putStringList("RECENT", new ArrayList<String>());

            recentList.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onAttach(final Activity activity) {
        // After the superclass call the host is cast to MainActivity to set the section title, so
        // attaching to any other activity throws ClassCastException.
        super.onAttach(activity);

        ((MainActivity) activity).setSectionTitle(4);
    }

    final class RecentLoadTask extends AsyncTask {

        private RecentFragment owner = RecentFragment.this;

        @Override
        protected final Object doInBackground(final Object[] params) {
            return loadRecent();
        }

        @Override
        protected final void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the footer is visible
            // for the whole load.
            owner.listView.addFooterView(owner.loadingView);
        }

        @Override
        protected final void onPostExecute(final Object obj) {
            ArrayList<MangaBook> list = (ArrayList<MangaBook>) obj;

            owner.recentList.clear();
            owner.recentList.addAll(list);
            owner.adapter.notifyDataSetChanged();

            owner.listView.removeFooterView(owner.loadingView);
        }

        private ArrayList<MangaBook> loadRecent() {
            ArrayList<MangaBook> mangaBooks = new ArrayList<>();

            try {
                // A throw from any BookStore.load ends the loop, and the books loaded before it
                // are still returned; e.g. with ids a, b, c and b failing, only a is shown.
                for (String mangaId : MangaHelper.preferences.getStringList("RECENT"))
                    mangaBooks.add(BookStore.load(mangaId));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangaBooks;
        }
    }
}
