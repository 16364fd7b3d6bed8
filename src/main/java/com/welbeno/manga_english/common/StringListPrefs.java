package com.welbeno.manga_english.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility class to save/load a list<string> to/from the default shared preferences
 * using a joiner that probably doesn't show up in the user entered string.
 */
public final class StringListPrefs {
	/**
	 * Lists are stored as one string joined by the separator below. An entry containing that
	 * separator would come back split.
	 */
	private SharedPreferences prefs;

	public StringListPrefs(final Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public final ArrayList<String> getStringList(final String key) {
		// A missing key yields an empty string, and TextUtils.split then returns an empty array,
		// so the list is empty. The result is a new mutable list.
		return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "\u201a\u2017\u201a")));
	}

	public final void putStringList(final String key, final ArrayList<String> stringList) {
		// A null key is rejected before any edit starts.
		if (key == null) throw new NullPointerException();
		final String[] strArray = stringList.toArray(new String[stringList.size()]);
		prefs.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", strArray)).apply();
	}
}
