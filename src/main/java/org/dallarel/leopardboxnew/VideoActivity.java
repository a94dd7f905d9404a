/*
 * Plays a local video file in a VideoView that fills the screen, with standard playback controls,
 * starting at once.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the file whose path comes in the extra "title". */
public class VideoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		// Here the title extra is a file path; the download screen puts the saved front file's
		// path in it.
		videoView.setVideoPath(getIntent().getStringExtra("title"));
		videoView.start();
	}
}
