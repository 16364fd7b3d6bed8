/*
 * Shows the pages of one chapter of a manga in a swipeable pager, with a toolbar that hides itself
 * after a delay and a label counting how many page images are already stored. loadChapter marks
 * the chapter read, saves the book and binds a new PageAdapter to that chapter's page list. If the
 * list is empty, LoadPagesTask scrapes the chapter's web pages with Jsoup, fills the same list and
 * saves it, then starts the page listener and progress polling. progressTask re-checks storage
 * every second, advancing loadedCount over stored files in page order. Swiping past the last page
 * into an extra trailing page moves to the chapter at index - 1 and loads it.
 */
package com.welbeno.manga_english.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.CoverImageTask;
import com.welbeno.manga_english.common.ExtendedViewPager;
import com.welbeno.manga_english.common.HorizontalScrollable;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaBook.ChapterPage;
import com.welbeno.manga_english.common.MangaHelper;
import com.welbeno.manga_english.common.PressFeedbackListener;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity implements ViewPager.OnPageChangeListener {
	private MoPubView adView;
	
    private ExtendedViewPager viewPager;
    private PageAdapter pageAdapter;

    private MangaBook mangaInfo;
    private List<ChapterPage> pages;

    private TextView chapterNameView;
    private TextView pageNumView;
    private TextView runView;
    LinearLayout toolbarLayout;
    ImageButton lockButton;
    private ImageButton backButton;

    /**
     * Milliseconds before the toolbar hides. handler runs only the hide task, and delayHandler
     * runs only the progress poll, so each can be cancelled on its own.
     */
    int hideDelay = 5000;
    private int updateInterval = 1000;
    Handler handler = new Handler();
    private Handler delayHandler = new Handler();
    /**
     * Shared by the hide task and the page click listener. Both read it to decide whether to slide
     * the toolbar out or in.
     */
    boolean toolbarVisible = true;
    /**
     * Slides the toolbar up by its own height and the lock button right by its width. Below API 12
     * only the flag changes and nothing moves.
     */
    Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if (!toolbarVisible)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
                lockButton.animate().translationX(lockButton.getWidth());
            }

            toolbarVisible = false;
        }
    };


    /**
     * Number of leading pages whose image file exists. It is reset for each chapter and only grows
     * while that chapter is shown.
     */
    private int loadedCount = 0;

    private int chapterIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter);
        
        //load ad bar
        adView = (MoPubView) findViewById(R.id.adview);
        if (MangaHelper.isLargeScreen(this)) {
        	adView.setAdUnitId("YOUR_LARGE_SCREEN_AD_UNIT_ID");
        } else {
        	adView.setAdUnitId("YOUR_AD_UNIT_ID");
        }
        adView.loadAd();
        
        //load layout
        viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);

        runView = (TextView) findViewById(R.id.viewRun);

        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);

        chapterNameView = (TextView) findViewById(R.id.txtChapterName);
        pageNumView = (TextView) findViewById(R.id.txtPageNum);
        backButton = (ImageButton) findViewById(R.id.btnBack);

        //handle touch feedback
        backButton.setOnTouchListener(new PressFeedbackListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The lock icon shows only when the stored orientation is one of the two sensor-locked
        // values; any other value shows it unlocked.
        switch (MangaHelper.loadScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);

                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);

                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
        }

        //load data
        Intent intent = getIntent();
        // Index into mangaInfo.chapters, defaulting to 0 when the extra is absent.
        chapterIndex = intent.getIntExtra("iPosChapter", 0);
        mangaInfo = (MangaBook) intent.getSerializableExtra("MangaInfo");

        loadChapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setRequestedOrientation(MangaHelper.loadScreenOrientation(this));
    }

    private void loadChapter() {
        loadedCount = 0;
        // Both branches below add the page listener again, so the earlier one is dropped first.
        viewPager.removeOnPageChangeListener(this);

        chapterNameView.setText(mangaInfo.chapters.get(chapterIndex).name);

        //pages of the selected chapter
        pages = mangaInfo.chapters.get(chapterIndex).pages;

        // The chapter is marked read and saved before its pages are loaded, even if the fetch
        // later fails.
        mangaInfo.chapters.get(chapterIndex).read = true;
        BookStore.save(mangaInfo);

        pageAdapter = new PageAdapter(pages);
        viewPager.setAdapter(pageAdapter);

        // An empty list starts a fetch. The page listener and progress polling are started in
        // onPostExecute instead of here.
        if (pages.size() == 0) {
            LoadPagesTask loadTask = new LoadPagesTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mangaInfo.chapters.get(chapterIndex).url});
        } else {
            pageNumView.setText(loadedCount + "/" + pages.size());
            delayHandler.postDelayed(progressTask, updateInterval);

            viewPager.addOnPageChangeListener(this);
        }

        // Shows the toolbar again for each chapter and schedules it to hide after hideDelay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            toolbarLayout.animate().translationY(0);
            lockButton.animate().translationX(0);
        }

        toolbarVisible = true;
        handler.postDelayed(hideToolbarTask, hideDelay);
    }


    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// Pending toolbar and progress callbacks are removed so they do not touch views after the
    	// activity is gone.
    	adView.destroy(); 
    	handler.removeCallbacks(hideToolbarTask);
    	delayHandler.removeCallbacks(progressTask);
	}

	/**
	 * Toggles between following the sensor and locking to the current orientation. If a locked
	 * value is stored, it unlocks to SCREEN_ORIENTATION_SENSOR. Otherwise it locks to whichever of
	 * portrait or landscape the current configuration reports. The new value is applied, and the
	 * hide timer restarts.
	 */
	public void lockScreen(View view) {
        switch (MangaHelper.loadScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);

                MangaHelper.saveScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                break;

            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);

                MangaHelper.saveScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                break;

            default: {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    MangaHelper.saveScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    MangaHelper.saveScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                lockButton.setImageResource(R.drawable.lock);
            }
        }

        setRequestedOrientation(MangaHelper.loadScreenOrientation(this));

        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, hideDelay);
    }

    /**
     * Pages are keyed by their own view objects. Only real pages load an image and respond to
     * taps.
     */
    final class PageAdapter extends PagerAdapter {
        private List<ChapterPage> pages = new ArrayList<ChapterPage>();

        public PageAdapter(List<ChapterPage> pages) {
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            // Adds one blank trailing page when there are pages and an earlier-indexed chapter
            // exists, so onPageScrolled can see a drag past the last real page. For 10 pages at
            // chapterIndex 3 this returns 11; at chapterIndex 0 it returns 10.
            if ((pages.size() > 0) && (chapterIndex > 0)) {
                return pages.size() + 1;
            } else {
                return pages.size();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup collection, final int position) {
            HorizontalScrollable page = new HorizontalScrollable(collection.getContext());
            page.setTag(position);

            // Position pages.size() is the blank trailing page. It gets a plain view with no image
            // task and no click listener.
            if (position < pages.size()) {
                ChapterPage pageEntry = pages.get(position);
                CoverImageTask imageTask = new CoverImageTask(page);
                // The task gets the view together with the remote image URL, the page's relative
                // file path and the download folder.
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pageEntry.imageUrl, pageEntry.filePath, MangaHelper.downloadDir});

                // A tap hides a visible toolbar and cancels the pending auto-hide. A tap on a
                // hidden toolbar shows it and schedules a new hide.
                page.setOnClickListener(new View.OnClickListener() {
                	@Override
                    public final void onClick(View view) {
                        if (toolbarVisible) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
                                lockButton.animate().translationX(lockButton.getWidth());
                            }

                            toolbarVisible = false;

                            handler.removeCallbacks(hideToolbarTask);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                toolbarLayout.animate().translationY(0);
                                lockButton.animate().translationX(0);
                            }

                            toolbarVisible = true;
                            handler.postDelayed(hideToolbarTask, hideDelay);
                        }
                    }
                });
            }

            collection.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return page;
        }

        @Override
        public final void destroyItem(ViewGroup collection, int position, Object o) {
            collection.removeView((View) o);
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

    }

    //scrolling past the last page opens the previous chapter
    @Override
public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires on the last real page once it is dragged at least 15% toward the blank page. With
        // 10 pages, position 9, offset 0.2 and chapterIndex 3, this toasts the name of chapter 2
        // and loads it. An empty list gives -1 here, which no position matches.
        if ((position == (pages.size() - 1)) && (positionOffset >= 0.15f) && (chapterIndex > 0)) {
            chapterIndex -= 1;

            Toast.makeText(this, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();

            loadChapter();
        }
 }

    //move the progress bar to the selected page
    @Override
public final void onPageSelected(int position) {
    // Maps position 0 to -width and the last page to 0, sliding the bar in from off-screen. With a
    // 300 px view and 4 pages, position 1 gives 1*300/3 - 300 = -200. The division is done on
    // ints; a one-page chapter divides by 1, so its blank page shows the bar in full.
    float dx = position * runView.getWidth() / Math.max(pages.size() - 1, 1) - runView.getWidth();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        runView.animate().translationX(dx);
    }   
}

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

   /**
    * A single param is the chapter URL. Runs on the thread pool, and its UI steps change the
    * enclosing activity's fields directly.
    */
   final class LoadPagesTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private int pageCount = 0;
        private ChapterActivity activity = ChapterActivity.this;

        @Override
        protected final void onPreExecute() {
            // Clears the shared page list and refreshes the pager, so it shows nothing while
            // loading. Polling stops because there is nothing to count yet.
            activity.pages.clear();
            activity.pageAdapter.notifyDataSetChanged();

            activity.delayHandler.removeCallbacks(progressTask);

            progressDialog = ProgressDialog.show(activity, "Loading data", "Please wait...");
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchPages((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            List<ChapterPage> pages = (List<ChapterPage>) result;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Fills the list that the adapter and the chapter both reference. The save then stores
            // the page entries, and a later open skips the fetch. An empty result leaves the
            // chapter empty.
            activity.pages.addAll(pages);

            BookStore.save(activity.mangaInfo);

            activity.pageAdapter.notifyDataSetChanged();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Puts the bar at its position-0 start of -width, matching the formula in onPageSelected(int).
                activity.runView.animate().translationX(-activity.runView.getWidth());
            }

            // Keeps two pages on each side of the current one alive once the chapter has more than
            // two pages.
            if (activity.pages.size() > 2) {
                activity.viewPager.setOffscreenPageLimit(2);
            }

            activity.viewPager.addOnPageChangeListener(ChapterActivity.this);

            // Starts at "0/N", with loadedCount reset by loadChapter, until the first poll counts
            // the stored files.
            activity.pageNumView.setText(activity.loadedCount + "/" + activity.pages.size());

            activity.delayHandler.postDelayed(progressTask, updateInterval);
        }


        /**
         * Reads the page count from the number of option elements under the element with id
         * "page". It then fetches each numbered web page and turns every "pic_box" element's first
         * img src into a ChapterPage. Page i = 1 uses the chapter URL as given, and later pages
         * rewrite it.
         */
        private List<ChapterPage> fetchPages(String... params) {
            List<ChapterPage> result = new ArrayList<ChapterPage>();

            try {
                String chapterUrl = params[0];

                Document doc = Jsoup.connect(chapterUrl).get();
                Element body = doc.body();

                pageCount = body.getElementById("page").getElementsByTag("option").size();

                // index runs across all web pages, so images are numbered 1, 2, 3... for the whole
                // chapter even when one web page holds several.
                for (int i = 1, index = 1; i <= pageCount; i++) {
                    if (i > 1) {
                        // Replaces the number before ".html" with the page number, e.g.
                        // "..._1.html" becomes "..._2.html" for i = 2. The rewritten URL carries
                        // over to the next pass.
                        chapterUrl = chapterUrl.replaceAll("\\d+.html", i + ".html");

                        doc = Jsoup.connect(chapterUrl).get();
                        body = doc.body();
                    }

                    Elements links = body.getElementsByClass("pic_box");

                    for (Element element : links) {
                        // Builds "<manga id>/<chapter name>/<n>.jpg", relative to the download
                        // folder.
                        String imageName = mangaInfo.id + "/" + mangaInfo.chapters.get(chapterIndex).name + "/" + index + ".jpg";
                        // Drops runs of characters outside letters, digits, "_", "/", "." and "-".
                        // A chapter named "Chapter 5: Start" becomes "Chapter5Start".
                        imageName = imageName.replaceAll("[^A-Za-z0-9_/.-]+", "");
                        imageName = normalizeFileName(imageName);

                        // A missing "page" element or a box with no img throws, and the catch
                        // below turns that into an empty result.
                        String imageLink = element.getElementsByTag("img").first().attr("src");

                        ChapterPage page = new ChapterPage();
                        page.filePath = imageName;
                        page.imageUrl = imageLink;
                        result.add(page);

                        index++;
                    }
                }
            } catch (Exception e) {
                // Any failure returns an empty list, so no partial page list is stored and the
                // next open fetches the whole chapter again.
                e.printStackTrace();
                result.clear();
            }

            return result;
        }

        //keep the relative name inside the storage folder by dropping "." and ".." segments
        private String normalizeFileName(String name) {
            // Splits on "/" and rejoins only real segments. "a/../b//c" becomes "a/b/c", and a
            // name made only of such segments becomes "".
            StringBuilder sb = new StringBuilder();
            for (String part : name.split("/")) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
            return sb.toString();
        }
    }

    /**
     * Starts from loadedCount so pages already counted are not checked again. With 5 pages and
     * files 1 to 3 stored, loadedCount becomes 3 and the label shows "3/5".
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            for (int i = loadedCount; i < pages.size(); i++) {
                String filename = pages.get(i).filePath;

                // stop counting at the first page whose image is not stored yet
                if (!MangaHelper.fileExists(filename, MangaHelper.downloadDir)) {
                    break;
                }

                loadedCount++;
            }

            // Reposts itself every updateInterval until all pages are counted, then stops. The
            // label is still updated on the final pass.
            if (loadedCount < pages.size()) {
                delayHandler.postDelayed(progressTask, updateInterval);
            }

            pageNumView.setText(loadedCount + "/" + pages.size());
        }
    };
}
