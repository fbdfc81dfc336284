/*
 * Drives provider selection. The user searches for a city by text or by the device's last network
 * location, then picks from a station list, and the chosen station's link is saved as the
 * bootstrap URL and requested. It also stores and reads the last latitude and longitude in shared
 * preferences, returning "1" when nothing is saved or no location fix exists. City lookups use
 * request code 12, a picked city uses 13, and a picked station uses 0.
 */
package com.galrevex.common.windows;

import android.app.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.view.*;
import android.view.animation.*;
import android.widget.*;

import com.galrevex.common.*;
import com.galrevex.common.network.*;
import com.galrevex.wood.R;

import java.util.*;

public class SelectProviderPage {
	static Activity activity;

	public static void setActivity(Activity a) { activity = a; }

	/**
	 * Gives an empty string when no station has been saved yet.
	 */
	public static void loadBootstrapUrl() { Globals.news_provider_bootstrap_url = Globals.prefs().getString("bootstrap", ""); }

	public static String getLastLatitude() { return Globals.prefs().getString("latitude", "1"); }

	public static String getLastLongitude() { return Globals.prefs().getString("longitude", "1"); }

	public static void saveLatitude(String latitude) { Globals.prefs().edit().putString("latitude", latitude).commit(); }

	public static void saveLongitude(String longitude) { Globals.prefs().edit().putString("longitude", longitude).commit(); }

	public static String getCurrentLatitude() {
		Location here = location();
		// Returns "1" when the network provider has no last known fix.
		return here == null ? "1" : String.valueOf(here.getLatitude());
	}

	public static String getCurrentLongitude() {
		Location here = location();
		return here == null ? "1" : String.valueOf(here.getLongitude());
	}

	static Location location() {
		// Reads only the network provider's cached fix and never asks for a new one. setActivity
		// must have been called first.
		return ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public static void showCities(Activity activity, Map<String, Object> data) {
		NetworkHandler network = NetworkHandler.getInstance();
		activity.findViewById(R.id.search_edittext).setOnKeyListener((v, keyCode, event) -> {
			// Only Enter is handled: key-down runs the search and key-up is just consumed. Any
			// other key returns false, so the text field still receives it.
			if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.ACTION_UP) return keyCode == KeyEvent.KEYCODE_ENTER;
			String text = ((TextView) v).getText().toString().trim();
			// Blank input only plays the shake animation and sends nothing. Other text is trimmed
			// and URL-encoded, so "kal" becomes Lookup_URL + "?q=kal".
			if (text.isEmpty()) v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
			else network.makeRequest(12, NetworkHandler.Lookup_URL + "?q=" + Uri.encode(text));
			return true;
		});
		activity.findViewById(R.id.compass_button).setOnClickListener(v -> {
			// Without a last known fix the GPS error view is shown instead. Otherwise the
			// coordinates are read from fresh location() calls.
			if (location() == null) activity.findViewById(R.id.gps_error).setVisibility(View.VISIBLE);
			else network.makeRequest(12, NetworkHandler.Lookup_URL + "?lat=" + getCurrentLatitude() + "&lng=" + getCurrentLongitude());
		});
		Globals.showList(R.id.citylist, data, R.layout.city_list_item, new String[] { "name" },
				new int[] { R.id.city_state }, (parent, view, position, id) -> network.makeRequest(13, link(parent, position)));
	}

	public static void showStations(Map<String, Object> data) {
		Globals.showList(R.id.station_list, data, R.layout.station_item, new String[] { "icon", "name", "location" },
				new int[] { R.id.icon, R.id.text_station, R.id.text_location }, (parent, view, position, id) -> {
					// The link is committed under "bootstrap" before the request, so
					// loadBootstrapUrl restores the same provider at the next start.
					Globals.news_provider_bootstrap_url = link(parent, position);
					Globals.prefs().edit().putString("bootstrap", Globals.news_provider_bootstrap_url).commit();
					NetworkHandler.getInstance().makeRequest(0, Globals.news_provider_bootstrap_url);
				});
	}

	static String link(AdapterView<?> parent, int position) {
		// Returns the "link" value of the tapped row's feed map.
		return (String) ((Map<?, ?>) parent.getItemAtPosition(position)).get("link");
	}
}
