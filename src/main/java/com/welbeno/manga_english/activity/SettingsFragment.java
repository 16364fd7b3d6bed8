/*
 * Builds a settings list of fixed rows, each identified by its icon resource, and reacts to taps
 * on them. The storage row offers to cancel every stored download and empty the storage folder,
 * the rating and more rows open store listings, and the share row sends a text link through a
 * chooser. SettingAdapter draws each row, hiding everything for spacer rows with icon 0, and on
 * the orientation row shows a segmented control that saves and applies the chosen screen
 * orientation through MangaHelper. The click handler matches rows by icon, while the storage size
 * is written back through fixed index 1.
 */
package com.welbeno.manga_english.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbeno.manga_english.R;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;
import com.welbeno.manga_english.segmented.SegmentedRadioGroup;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SettingsFragment extends Fragment {
    /**
     * Row model shared with the adapter; index 1 must stay the storage row because the delete
     * handler writes the new size there.
     */
    ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    SettingAdapter settingsAdapter;
    private ListView listView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.settings, container, false);

        final SettingsFragment fragment = this;

        listView = (ListView) view.findViewById(R.id.listSetting);

        // The folder size is measured on the UI thread while the view is built; a missing folder
        // counts as zero bytes.
        final File mangaDir = new File(MangaHelper.storageDir);
        long size = 0;
        if (mangaDir.exists()) {
            size = FileUtils.sizeOfDirectory(mangaDir);
        }

        // byteCountToDisplaySize rounds down to whole units, e.g. 1,572,864 bytes shows as "1 MB".
        String dataUsed = FileUtils.byteCountToDisplaySize(size);

        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), dataUsed));
        // Rows with icon 0 and empty text are spacers, which the adapter disables and hides.
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.0.4"));

        settingsAdapter = new SettingAdapter(getActivity(), R.layout.cell_setting, items);

        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Rows are matched by icon, so a tap on the orientation or info row passes every
                // check and does nothing.
                if (fragment.items.get(position).iconRes == R.drawable.db) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
                    alertDialog.setMessage(fragment.getString(R.string.delete_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Each stored download is cancelled before its files are deleted.
                                // It is then marked as not downloaded and passed to BookStore.save.
                                final List<String> list = MangaHelper.preferences.getStringList("DOWNLOAD");

                                // An IOException anywhere in this loop skips the remaining books,
                                // the folder cleaning and the reset of the DOWNLOAD list below.
                                for (String mangaId : list) {
                                    MangaHelper.cancelDownload(mangaId);
                                    MangaBook book = BookStore.load(mangaId);
                                    book.downloading = false;
                                    for (MangaBook.Chapter chap : book.chapters) {
                                        // Any status above 0 becomes 1, and 0 or below becomes 0;
                                        // e.g. statuses 2, 0, -1 become 1, 0, 0.
                                        chap.status = chap.status > 0 ? 1 : 0;
                                    }
                                    BookStore.save(book);
                                }

                                File f = new File(MangaHelper.storageDir);
                                // A folder that is gone holds nothing to clean.
                                if (f.exists()) FileUtils.cleanDirectory(f);

                                long size = 0;

                                if (f.exists()) {
                                    size = FileUtils.sizeOfDirectory(f);
                                }

                                String dataUsed = FileUtils.byteCountToDisplaySize(size);

                                // Index 1 is the storage row as built in onCreateView.
                                fragment.items.get(1).value = dataUsed;
                                fragment.settingsAdapter.notifyDataSetChanged();

                                // Stored download ids are emptied only after every book was saved
                                // and the folder cleaned.
                                MangaHelper.preferences.putStringList("DOWNLOAD", new ArrayList<String>());
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }

                            // The folder is cleaned again outside the first try, so it is emptied
                            // and the size refreshed even when the block above stopped early. An
                            // exception from cleanDirectory, such as for a missing folder, is only
                            // logged.
                            final File cacheDir = new File(MangaHelper.storageDir);
                            try {
                                FileUtils.cleanDirectory(cacheDir);
                            } catch (final Exception e) {
                                // String.valueOf avoids passing a null message to Log.e.
                                android.util.Log.e("cleanDirectory", String.valueOf(e.getMessage()));
                                e.printStackTrace();
                            }

                            long size = 0;

                            if (cacheDir.exists()) {
                                size = FileUtils.sizeOfDirectory(cacheDir);
                            }

                            String dataUsed = FileUtils.byteCountToDisplaySize(size);

                            fragment.items.get(1).value = dataUsed;
                            fragment.settingsAdapter.notifyDataSetChanged();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
                if (fragment.items.get(position).iconRes == R.drawable.rating) {
                    try {
                        // A market address opens the store app; if none is installed startActivity
                        // throws ActivityNotFoundException and the web store page opens instead.
                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + fragment.getActivity().getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + fragment.getActivity().getPackageName())));
                    }
                }
                if (fragment.items.get(position).iconRes == R.drawable.share) {
                    // Shares plain text with the app name as subject and the app's web store page
                    // as body.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT,
                            fragment.getResources().getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id="
                                    + fragment.getActivity().getPackageName());
                    fragment.startActivity(Intent.createChooser(share, "Share..."));
                }
                if (fragment.items.get(position).iconRes == R.drawable.more) {

                    try {
                        // Same store-app-then-web fallback as the rating row, here opening a
                        // publisher search.
                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Sample-Studio")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=pub:Sample-Studio")));
                    }
                }
            }
        });

        return view;
    }

    @Override
    public final void onAttach(final Activity activity) {
        // After the superclass call the host is cast to MainActivity to set the section title, so
        // attaching to any other activity throws ClassCastException.
        super.onAttach(activity);

        ((MainActivity) activity).setSectionTitle(5);
    }

    /**
     * Row model; value is public and mutable so the storage row can show a freshly measured size.
     */
    public final class SettingItem {
        public int iconRes;
        public String title;
        public String value;

        public SettingItem(final int iconRes, final String title, final String value) {
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
        }
    }

    final class SettingAdapter extends ArrayAdapter<SettingItem> {

        private List<SettingItem> items;
        private int layoutRes;
        private Context context;

        public SettingAdapter(final Context context, final int textViewResourceId,
                              final List<SettingItem> objects) {
            super(context, R.layout.cell_setting, objects);

            // Keeps the same list the fragment changes, so a new value shows after
            // notifyDataSetChanged.
            this.items = objects;
            layoutRes = R.layout.cell_setting;
            this.context = context;
        }

        @Override
        public final boolean isEnabled(final int position) {
            // Spacer rows (icon 0) report disabled, so they take no taps and show no selection.
            if (items.get(position).iconRes == 0) {
                return false;
            }
            return true;
        }

        @Override
        public final View getView(final int position, final View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);

            // A fresh row is inflated on each call, so visibility and listeners set below start
            // from the layout's defaults and not from another row.
            final View view = inflater.inflate(layoutRes, null);

            final SettingItem current = items.get(position);

            final ImageView itemIcon = (ImageView) view.findViewById(R.id.item_icon);
            final TextView itemTitle = (TextView) view.findViewById(R.id.item_title);
            final TextView itemValue = (TextView) view.findViewById(R.id.item_value);
            final SegmentedRadioGroup seg = (SegmentedRadioGroup) view.findViewById(R.id.segmentControl);

            itemIcon.setVisibility(View.VISIBLE);
            itemTitle.setVisibility(View.VISIBLE);
            itemValue.setVisibility(View.VISIBLE);

            // Spacer rows get a transparent background and hide all four views. Other rows keep
            // the segmented control invisible, so it still takes space, until the orientation
            // check below shows it.
            if (current.iconRes == 0) {
                view.setBackgroundResource(R.drawable.transparent);
                itemIcon.setVisibility(View.GONE);
                itemTitle.setVisibility(View.GONE);
                itemValue.setVisibility(View.GONE);
                seg.setVisibility(View.GONE);
            } else {
                itemIcon.setImageResource(current.iconRes);
                itemTitle.setText(current.title);
                itemValue.setText(current.value);
                seg.setVisibility(View.INVISIBLE);
            }

            if (current.iconRes == R.drawable.orientation) {

                // The stored orientation picks the checked button; any value other than sensor
                // landscape or sensor portrait checks Both.
                switch (MangaHelper.loadScreenOrientation(getSettingsFragment().getActivity())) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        seg.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        seg.check(R.id.btnPortrait);
                        break;
                    default:
                        seg.check(R.id.btnBoth);
                }

                // The initial check is made before the listener is attached, so showing the stored
                // state saves nothing.
                seg.setVisibility(View.VISIBLE);

                final SettingAdapter adapter = this;

                seg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Maps the checked button to a sensor orientation constant and saves it,
                        // then reads it back and applies it to the activity at once.
                        if (checkedId == R.id.btnLandscape) {
                            MangaHelper.saveScreenOrientation(adapter.getSettingsFragment().getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.btnPortrait) {
                            MangaHelper.saveScreenOrientation(adapter.getSettingsFragment().getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnBoth) {
                            MangaHelper.saveScreenOrientation(adapter.getSettingsFragment().getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        adapter.getSettingsFragment().getActivity().setRequestedOrientation(MangaHelper.loadScreenOrientation(adapter.getSettingsFragment().getActivity()));
                    }
                });
            }

            return view;
        }

        /**
         * Gives the anonymous listener in getView access to the enclosing fragment and its
         * activity.
         */
        final SettingsFragment getSettingsFragment() {
            return SettingsFragment.this;
        }
    }
}
