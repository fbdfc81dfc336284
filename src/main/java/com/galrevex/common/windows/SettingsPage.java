/*
 * Shows a text-size spinner with three entries and keeps the chosen index in preferences under
 * "textSize". The index defaults to 1, which is Medium.
 */
package com.galrevex.common.windows;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.galrevex.common.*;
import com.galrevex.wood.R;

public class SettingsPage {
	static final String TEXT_SIZE = "textSize";
	static Activity activity;
	static int textSize;

	public static void setActivity(Activity a) { activity = a; }

	/**
	 * Must run before show, because show restores this index into the spinner.
	 */
	public static void loadSettings() { textSize = Globals.prefs().getInt(TEXT_SIZE, 1); }

	public static void show(Activity activity) {
		ArrayAdapter<String> sizes = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
				new String[] { "Small", "Medium", "Large" });
		sizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = activity.findViewById(R.id.settingspage_spinner_layout);
		spinner.setAdapter(sizes);
		// The index maps directly to a position: 0 is Small, 1 is Medium, 2 is Large.
		spinner.setSelection(textSize);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				textSize = position;
				Globals.prefs().edit().putInt(TEXT_SIZE, position).commit();
				// The index is committed first because StoryPage re-reads it from preferences
				// rather than from textSize.
				StoryPage.loadFontPreference();
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
}
