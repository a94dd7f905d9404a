/*
 * Opens the command connection on resume, asks for the live picture and starts a worker thread
 * that reads frames and posts each decoded bitmap to the view. On pause the flag is cleared, a
 * stop command is sent and the connection is closed, which ends the worker's blocking read with an
 * IOException.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The box's live picture: each frame is a Bankheader followed by size - getSizeOfSelf() bytes of
 * JPEG. It runs while the screen is shown.
 */
public class LiveActivity extends Activity {
	ImageView liveView;
	/**
	 * Volatile because the worker thread reads it while the UI thread clears it.
	 */
	volatile boolean liveRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		liveView = new ImageView(this);
		setContentView(liveView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ClientSocket.connectServer(this)) {
			ClientSocket.sendCommandLiveStart();
			liveRunning = true;
			new Thread(new LiveWorker(ClientSocket.socketInputStream), "LiveActivity").start();
		}
	}

	@Override
	protected void onPause() {
		liveRunning = false;
		ClientSocket.sendCommandLiveStop();
		ClientSocket.disconnect();
		super.onPause();
	}

	class LiveWorker implements Runnable {
		private final DataInputStream input;

		LiveWorker(DataInputStream input) {
			this.input = input;
		}

		public void run() {
			try {
				while (liveRunning) {
					Bankheader header = new Bankheader();
					header.readDataBy(input);
					// header.size counts the header itself, so the JPEG payload is what remains
					// after getSizeOfSelf() bytes.
					byte[] jpgData = new byte[header.size - header.getSizeOfSelf()];
					input.readFully(jpgData);
					final Bitmap frame = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);
					// The view may only be changed on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							liveView.setImageBitmap(frame);
						}
					});
				}
			} catch (IOException e) {
				Log.i("org.dallarel.leopardboxnew", "Live ended " + e);
			}
		}
	}
}
