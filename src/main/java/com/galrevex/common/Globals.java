/*
 * Static state shared by every page: configuration strings and flags, the current activity, and
 * helpers that read preferences, set view text and pictures, and bind a feed's item list to a
 * ListView. setActivity must be called before any helper, because each helper goes through
 * activity.
 */
package com.galrevex.common;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.widget.*;

import com.galrevex.common.network.*;

import java.util.*;

public class Globals {
	public static String AppName, news_provider_bootstrap_url, X_BUNDLE_ID, X_BUNDLE_VERSION, CLIENTID, startupLatitude, startupLongitude;
	public static boolean multipleProviders, atSplash;
	public static Activity activity;

	public static void setActivity(Activity a) { activity = a; }

	/**
	 * Reads the preferences file named "WOOD" in mode 0, which is private mode.
	 */
	public static SharedPreferences prefs() { return activity.getSharedPreferences("WOOD", 0); }

	/**
	 * The value is cast to CharSequence, so a feed value must be a String or another CharSequence.
	 */
	public static void setText(int id, Object text) { ((TextView) activity.findViewById(id)).setText((CharSequence) text); }

	public static void setImage(ImageView view, Object url) {
		Bitmap picture = NetworkHandler.getImage(url);
		// If the picture has not been downloaded yet, the view keeps whatever it showed before.
		if (picture != null) view.setImageBitmap(picture);
	}

	public static void showList(int id, Map<String, Object> data, int row, String[] from, int[] to, AdapterView.OnItemClickListener listener) {
		SimpleAdapter adapter = new SimpleAdapter(activity, (List<Map<String, Object>>) data.get("items"), row, from, to);
		// The binder returns true only for ImageViews, treating their value as a picture-cache
		// URL. Text views fall through to SimpleAdapter's default text binding.
		adapter.setViewBinder((view, url, text) -> {
			if (view instanceof ImageView) setImage((ImageView) view, url);
			return view instanceof ImageView;
		});
		ListView list = activity.findViewById(id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
	}
}
