/*
 * Maps each layout to the code that fills it from a feed map, and keeps the navigation history on
 * PageManager's static stack as { layout, data } pairs. changeScreen pushes the network data
 * current at that moment together with the layout, and refresh and the back key redraw from the
 * top of the stack. createDialog builds the progress dialog, the moved-provider prompt and the
 * enlarged-image dialog. The stack is static, so it outlives any one activity; constructing a new
 * manager clears it, while setActivity keeps it.
 */
package com.galrevex.wood;

import android.app.*;
import android.content.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.galrevex.common.*;
import com.galrevex.common.network.*;
import com.galrevex.common.windows.*;

import java.util.*;

/** WOOD's pages (on PageManager's stack), options menu and dialogs */
public class ScreenManager {
	WOOD activity;

	public ScreenManager(WOOD activity) {
		this.activity = activity;
		PageManager.stack.clear();
	}

	public void setActivity(WOOD activity) { this.activity = activity; }

	public void changeScreen(int layout) { changeScreen(layout, false); }

	public void changeScreen(int layout, boolean replace) {
		// The splash layout is shown but never pushed, so back can never return to it.
		Globals.atSplash = layout == R.layout.stationsplash;
		// replace pops the top entry so the new page takes its place; on an empty stack, pop
		// throws EmptyStackException.
		if (replace) PageManager.stack.pop();
		// The page's data is whatever NetworkHandler fetched last, so the matching request must
		// have completed before this call.
		Map<String, Object> data = NetworkHandler.getInstance().getData();
		if (!Globals.atSplash) PageManager.stack.push(new Object[] { layout, data });
		show(layout, data);
	}

	/**
	 * Redraws the top entry with the data it was pushed with, not with the latest fetch. An empty
	 * stack throws here.
	 */
	public void refresh() { show((Integer) PageManager.stack.peek()[0], topData()); }

	public void relaunch() { refresh(); }

	public boolean handleBackKey(KeyEvent key) {
		// With fewer than two pages the key is left unhandled, so back from the only page is
		// handled by the activity.
		if (PageManager.getStackSize() < 2) return false;
		// Both key-down and key-up are consumed, but only key-up pops, so one press goes back
		// exactly one page.
		if (key.getAction() == KeyEvent.ACTION_UP) {
			PageManager.stack.pop();
			refresh();
		}
		return true;
	}

	public boolean setupMenu(Menu menu) {
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "About");
		menu.add(0, 3, 0, "Quit");
		return true;
	}

	public boolean respondToMenuItem(MenuItem item) {
		if (item.getItemId() == 1) changeScreen(R.layout.settingspage);
		// Only the request, with code 9, is started here; the about page is drawn once its data
		// arrives.
		if (item.getItemId() == 2) NetworkHandler.getInstance().makeRequest(9, activity.getString(R.string.about_url));
		if (item.getItemId() == 3) activity.sendBroadcast(new Intent("QUIT_APP"));
		return true;
	}

	public Dialog createDialog(int id) {
		// Dialog ids: 3 is the progress dialog, 4 is the moved-provider prompt, and any other id
		// is the enlarged image.
		if (id == 3) return new ProgressDialog(activity);
		// Yes requests Market_URL with code 15, which also triggers provider selection; No reloads
		// the saved provider with code 0.
		if (id == 4)
			return new AlertDialog.Builder(activity).setMessage("You have moved. Choose a news provider near you?")
					.setPositiveButton("Yes", (dialog, which) -> NetworkHandler.getInstance().makeRequest(15, NetworkHandler.Market_URL))
					.setNegativeButton("No", (dialog, which) -> NetworkHandler.getInstance().makeRequest(0, Globals.news_provider_bootstrap_url)).create();
		ImageView picture = new ImageView(activity);
		// The bitmap is the cached picture for the top page's "url", so the image page must be on
		// top when this runs.
		picture.setImageBitmap(NetworkHandler.getImage(topData().get("url")));
		picture.setOnClickListener(v -> activity.sendBroadcast(new Intent("HIDE_LARGER_IMAGE")));
		Dialog larger = new Dialog(activity);
		larger.setContentView(picture);
		return larger;
	}

	Map<String, Object> topData() { return (Map<String, Object>) PageManager.stack.peek()[1]; }

	void show(int layout, Map<String, Object> data) {
		activity.setContentView(layout);
		// Layouts with no case here are only inflated.
		switch (layout) {
			case R.layout.menupage:
				Globals.setImage(activity.findViewById(R.id.station_logo), data.get("icon"));
				Globals.showList(R.id.story_list, data, android.R.layout.simple_list_item_1,
						new String[] { "title" }, new int[] { android.R.id.text1 }, new ActionListener());
				break;
			case R.layout.story:
				WebView story = activity.findViewById(R.id.story_webview);
				story.getSettings().setDefaultFontSize(StoryPage.fontSize);
				// Builds HTML from the title as an h3, then the date in a paragraph, then the raw
				// text. For example, a title "Snow on the way" starts "<h3>Snow on the
				// way</h3><p>". The font size is read from StoryPage.fontSize at the moment of
				// drawing.
				story.loadDataWithBaseURL(null, "<h3>" + data.get("title") + "</h3><p>" + data.get("date") + "</p>" + data.get("text"), "text/html", "utf-8", null);
				break;
			case R.layout.settingspage: SettingsPage.show(activity); break;
			case R.layout.animationpage: AnimationPage.show(activity, data); break;
			case R.layout.myreportpage: MyReportPage.show(activity, data); break;
			case R.layout.selectprovidercitypage: SelectProviderPage.showCities(activity, data); break;
			case R.layout.selectproviderstationpage: SelectProviderPage.showStations(data); break;
			case R.layout.aboutpage:
				// Joins the feed text, the bundle version and the provider name with newlines.
				Globals.setText(R.id.aboutpagecontent, data.get("text") + "\n" + Globals.X_BUNDLE_VERSION + "\n" + NetworkHandler.providerName);
				break;
			case R.layout.imagepage:
				Globals.setText(R.id.image_title, data.get("title"));
				Globals.setText(R.id.image_caption, data.get("caption"));
				ImageView picture = activity.findViewById(R.id.image_imageview);
				Globals.setImage(picture, data.get("url"));
				// The tap only broadcasts; the enlarged view itself comes from createDialog's
				// default case.
				picture.setOnClickListener(v -> activity.sendBroadcast(new Intent("SHOW_LARGER_IMAGE")));
		}
	}
}
