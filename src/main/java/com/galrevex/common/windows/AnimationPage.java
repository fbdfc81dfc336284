/*
 * Plays the page's "items" as a looping slideshow in an ImageView, showing each item's "url"
 * picture. A button toggles between pausing and playing.
 */
package com.galrevex.common.windows;

import android.app.*;
import android.widget.*;

import com.galrevex.common.*;
import com.galrevex.wood.R;

import java.util.*;

public class AnimationPage {
	static int frameRate, frame;
	static boolean playing;

	public static void setFrameRate(int framesPerSecond) { frameRate = framesPerSecond; }

	public static void show(Activity activity, Map<String, Object> data) {
		Globals.setText(R.id.animation_title, data.get("title"));
		Globals.setText(R.id.animation_caption, data.get("caption"));
		List<?> frames = (List<?>) data.get("items");
		ImageView container = activity.findViewById(R.id.animation_container);
		Button button = activity.findViewById(R.id.animation_button);
		playing = true;
		frame = 0;
		// Each click flips playing and labels the button with the action the next click will take.
		button.setOnClickListener(v -> button.setText((playing = !playing) ? "Pause" : "Play"));
		container.post(new Runnable() {
			public void run() {
				// The loop stops itself once the activity's content has been replaced, because
				// looking up the id then finds a different view or none.
				if (activity.findViewById(R.id.animation_container) != container) return;
				// frame++ % size cycles through the frames: with three frames, ticks 0, 1, 2, 3
				// show frames 0, 1, 2, 0. While paused, frame does not advance.
				if (playing) Globals.setImage(container, ((Map<?, ?>) frames.get(frame++ % frames.size())).get("url"));
				// The delay uses integer division, so 4 frames per second gives 1000 / 4 = 250 ms.
				// A frameRate of 0 throws ArithmeticException.
				container.postDelayed(this, 1000 / frameRate);
			}
		});
	}
}
