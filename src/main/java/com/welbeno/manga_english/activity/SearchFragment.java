/*
 * Shows search results page by page. onCreateView builds a base address and starts a SearchTask
 * for page 1, and a scroll listener starts one more task each time the list reaches its end while
 * more pages remain. fetchPage downloads and parses one results page with Jsoup on a pool thread,
 * raising maxPage from the paginator and building one MangaBook per entry, and onPostExecute
 * appends them on the UI thread. The loading flag, currentPage and maxPage are shared by the
 * listener, the fetch and the callback, and they keep the listener from starting a fetch while
 * another is running.
 */
package com.welbeno.manga_english.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.adapter.MangaAdapter;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class SearchFragment extends Fragment {

    private ArrayList<MangaBook> results;

    /**
     * Highest page number found in any paginator so far; while it equals currentPage the scroll
     * listener starts no more loads.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * True while a fetch is running; set before the first task and cleared in onPostExecute.
     */
    private boolean loading;
    private String baseUrl = "";

    private ListView listView;
    private MangaAdapter adapter;
    private View footerView;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.activity_search, container, false);

        currentPage = 1;
        maxPage = 1;
        // Set before the first task so the scroll listener, which can fire before page 1 arrives,
        // does not start page 2 early.
        loading = true;

        listView = (ListView) view.findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), results, -1);
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        final SearchFragment fragment = this;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                       final int totalItemCount) {
                // Fires when the last row, the footer included since totalItemCount counts it, is
                // visible, no fetch is running and a later page is known. E.g. maxPage 3,
                // currentPage 1: the first bottom reach loads page 2, the next loads page 3, then
                // maxPage > currentPage fails and loading stops.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading &&
                        maxPage > currentPage) {
                    loading = true;
                    // Incremented before the task starts, so the page passed is the next one.
                    currentPage++;
                    fragment.new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{baseUrl, String.valueOf(currentPage)});
                }
            }
        });

        listView.setAdapter(adapter);

        // fetchPage appends the page number and ".html", so page 2 is requested as this base
        // followed by "2.html".
        baseUrl = "http://ninemanga.com/search/?wd=" + MangaHelper.mainUrl + "&page=";

        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{baseUrl, String.valueOf(currentPage)});

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    final class SearchTask extends AsyncTask {

        private SearchFragment owner = SearchFragment.this;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // params is the two-element String array of base address and page number.
            return SearchFragment.this.fetchPage((String[]) params);
        }

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final void onPostExecute(final Object obj) {
            final List<MangaBook> list = (List<MangaBook>) obj;

            // An empty page, which is also what a failed fetch returns, pins maxPage to the
            // current page and shows a dialog, so no further pages are requested.
            if (list.size() == 0) {
                owner.maxPage = owner.currentPage;
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
                builder.setMessage("Not found manga!").setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else {
                owner.results.addAll(list);
                owner.adapter.notifyDataSetChanged();
            }
            // Cleared after either branch so the scroll listener may start the next page.
            owner.loading = false;

            // Once the last known page is in, the footer is removed; nulling it keeps this from
            // running a second time.
            if (owner.currentPage >= owner.maxPage && owner.footerView != null) {
                owner.listView.removeFooterView(owner.footerView);
                owner.footerView = null;
            }
        }
    }

    /**
     * Runs on the worker thread; params[0] is the base address and params[1] the page number. Any
     * exception stops parsing, and entries built before it are still returned.
     */
    private List<MangaBook> fetchPage(final String... params) {
        final List<MangaBook> list = new ArrayList<>();

        try {
            final Document doc = Jsoup.connect(params[0] + params[1] + ".html").get();
            final Element body = doc.body();

            // Only numeric li texts count, so arrows or labels in the paginator are skipped, and
            // maxPage only grows, never shrinks.
            final Element divPaginator = body.getElementsByClass("pagelist").first();
            if (divPaginator != null) {
                for (final Element li : divPaginator.getElementsByTag("li")) {
                    final String txt = li.text();
                    if (StringUtil.isNumeric(txt)) {
                        final int p = Integer.parseInt(txt);
                        if (maxPage < p) {
                            maxPage = p;
                        }
                    }
                }
            }

            final Element bookList = body.getElementsByClass("direlist").first();

            final Elements elements = bookList.getElementsByClass("bookinfo");

            // Each bookinfo block yields one book: its first img gives the thumbnail, the bookname
            // link the title and url, the first p the author, the chaptername link the last
            // chapter and the first span the status.
            for (final Element e : elements) {
                Element elem = e.getElementsByTag("img").first();
                final String thumbUrl = elem.attr("src");

                elem = e.getElementsByClass("bookname").first();
                final String title = elem.text();
                final String url = "http://ninemanga.com" + elem.attr("href");

                elem = e.getElementsByTag("p").first();
                final String author = elem.text();

                elem = e.getElementsByClass("chaptername").first();
                final String lastChapterName = elem.text();
                final String lastChapterUrl = "http://ninemanga.com" + elem.attr("href");

                elem = e.getElementsByTag("span").first();
                final String status = elem.text();

                String genresStr = "";

                // Genre filtering costs one extra request per entry, so it runs only when excluded
                // words exist; otherwise genres stays empty.
                if (!MangaHelper.excludedWords.isEmpty()) {
                    final Document d = Jsoup.connect(url + "?waring=1").get();
                    final Element body2 = d.body();

                    final Element elem2 = body2.getElementsByClass("message").first();
                    final Elements li2 = elem2.getElementsByTag("li");

                    // Genres come from the second li of the detail page's message block, with the
                    // localized genres label stripped off.
                    final Element currentElem2 = li2.get(1);
                    genresStr = currentElem2.text();
                    genresStr = genresStr.replace(getString(R.string.genres_string), "").trim();

                    // Entries that MangaHelper.isNotExcluded rejects are skipped and never reach
                    // the list.
                    if (!MangaHelper.isNotExcluded(genresStr)) {
                        continue;
                    }
                }

                final MangaBook book = new MangaBook();
                book.title = title;
                book.url = url;
                book.author = author;
                book.genres = genresStr;
                book.lastChapter = lastChapterName;
                book.lastChapterUrl = lastChapterUrl;
                book.thumbUrl = thumbUrl;
                book.status = status;

                list.add(book);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return list;
    }
}
