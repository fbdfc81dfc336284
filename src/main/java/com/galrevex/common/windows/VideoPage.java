/*
 * An activity that plays the "url" of NetworkHandler's current data in a VideoView. The layout and
 * view ids arrive as the intent extras "LayoutID" and "VideoViewID".
 */
package com.galrevex.common.windows;

import android.app.*;
import android.net.*;
import android.os.*;
import android.widget.*;

import com.galrevex.common.network.*;

public class VideoPage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra("LayoutID", 0));
		VideoView video = findViewById(getIntent().getIntExtra("VideoViewID", 0));
		video.setVideoURI(Uri.parse((String) NetworkHandler.getInstance().getData().get("url")));
		video.start();
	}
}
