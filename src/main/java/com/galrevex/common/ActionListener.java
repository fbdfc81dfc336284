/*
 * Turns a tap on a feed list row into a network request: the row map's "type" string, parsed as an
 * int, becomes the request code, and its "link" becomes the URL.
 */
package com.galrevex.common;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.galrevex.common.network.*;

import java.util.*;

public class ActionListener implements AdapterView.OnItemClickListener {
	static Activity activity;

	public static void setActivity(Activity a) { activity = a; }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<?, ?> item = (Map<?, ?>) parent.getItemAtPosition(position);
		NetworkHandler.getInstance().makeRequest(Integer.parseInt((String) item.get("type")), (String) item.get("link"));
	}
}
