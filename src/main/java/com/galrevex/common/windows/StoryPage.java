/*
 * Derives the story font size from the saved text-size index as 12 + 4 × index, so indexes 0, 1
 * and 2 give 12, 16 and 20.
 */
package com.galrevex.common.windows;

import com.galrevex.common.*;

public class StoryPage {
	public static int fontSize;

	public static void loadFontPreference() {
		fontSize = 12 + 4 * Globals.prefs().getInt(SettingsPage.TEXT_SIZE, 1);
	}
}
