/*
 * Sets up the report page's three media buttons: the first two open a picker for images or videos,
 * and the third launches the camera, which writes to a new file in the station folder. The camera
 * file is kept in the static photo field, so getFilePath and getContentUri can answer when the
 * result comes back.
 */
package com.galrevex.common.windows;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.*;

import com.galrevex.common.*;
import com.galrevex.wood.R;

import java.io.*;
import java.util.*;

public class MyReportPage {
	public static Map<String, Object> pageData;
	public static String emailSubjectLine;
	static String mediaPrefix, stationContentFolder;
	static File photo;

	public static void setMediaPrefix(String prefix) { mediaPrefix = prefix; }

	public static void setStationContentFolder(String folder) { stationContentFolder = folder; }

	public static void setEmailSubjectLine(String subject) { emailSubjectLine = subject; }

	/**
	 * photo stays null until the camera button has been pressed, so before that both getters throw
	 * NullPointerException.
	 */
	public static String getFilePath() { return photo.getPath(); }

	public static Uri getContentUri() { return Uri.fromFile(photo); }

	public static void show(Activity activity, Map<String, Object> data) {
		pageData = data;
		Globals.setText(R.id.myreportpage_title, data.get("title"));
		ViewGroup layout = activity.findViewById(R.id.myreportpagelayout);
		View.OnClickListener listener = v -> {
			// The child's index decides the action, so reordering the layout's children changes
			// what each button does.
			int button = layout.indexOfChild(v);
			Intent intent = new Intent(Intent.ACTION_PICK,
					button == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			if (button == 3) {
				File folder = new File(Environment.getExternalStorageDirectory(), stationContentFolder);
				folder.mkdirs();
				// The file name is the media prefix, then the current time in milliseconds, then
				// ".jpg".
				photo = new File(folder, mediaPrefix + System.currentTimeMillis() + ".jpg");
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, getContentUri());
			}
			// The request code is 7999 plus the button index, so buttons 1, 2 and 3 send 8000,
			// 8001 and 8002.
			activity.startActivityForResult(intent, 7999 + button);
		};
		// Only children 1 to 3 get the listener; child 0 is left alone.
		for (int i = 1; i <= 3; i++) layout.getChildAt(i).setOnClickListener(listener);
	}
}
