/*
 * Fetches the recording list over a fresh command connection in onCreate, blocking until the whole
 * answer is read, then closes the connection and shows the rows. Two lists are filled in step:
 * fileList for display and downloadExtras with each recording's raw fields, so a tapped position
 * picks its own extras. A read that fails partway keeps the rows read before it, and a failed
 * connection leaves the list empty.
 */
package org.dallarel.leopardboxnew;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The box's recordings with their thumbnails. The box answers the list request with a count, then
 * for each recording its name and folder name in name fields, the folder type, the file size, and
 * a thumbnail of the given size. A tap opens DownloadActivity with the recording as the box gave it.
 */
public class FileViewActivity extends ListActivity {
	private ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * Same index as fileList: one Bundle per row, both added together in the read loop.
	 */
	private ArrayList<Bundle> downloadExtras = new ArrayList<Bundle>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ClientSocket.connectServer(this)) {
			try {
				ClientSocket.sendCommandFileListRequest();
				DataInputStream input = ClientSocket.socketInputStream;
				int count = input.readInt();
				for (int i = 0; i < count; i++) {
					// The title keeps its NUL padding to the full field because DownloadActivity
					// gets it exactly as the box sent it; only the row's name is trimmed.
					String title = ClientSocket.readField(input, ClientSocket.FILE_NAME_SIZE);
					String folderName = ClientSocket.readField(input, ClientSocket.FILE_NAME_SIZE);
					int folderType = input.readInt();
					int fileSize = input.readInt();
					// A length of 0 means no thumbnail: no img_data extra is stored, and the row's
					// picture stays null.
					byte[] jpgData = new byte[input.readInt()];
					input.readFully(jpgData);

					Bundle extras = new Bundle();
					extras.putString("title", title);
					extras.putString("folder_name", folderName);
					extras.putString("folder_type", String.valueOf(folderType));
					Bitmap thumbnail = null;
					if (jpgData.length > 0) {
						extras.putByteArray("img_data", jpgData);
						thumbnail = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);
					}
					downloadExtras.add(extras);
					fileList.add(new FileInfo(ClientSocket.textOf(title), fileSize, thumbnail));
				}
			} catch (IOException e) {
				Log.i("org.dallarel.leopardboxnew", "File list Error " + e);
				Toast.makeText(this, "File list Error", Toast.LENGTH_LONG).show();
			}
			ClientSocket.disconnect();
		} else {
			Toast.makeText(this, "Cannot connect to the box", Toast.LENGTH_LONG).show();
		}
		// The adapter is set on every path, so after an error the screen shows whatever rows were
		// read.
		setListAdapter(new FileInfoAdapterWithCheckBox(this, R.layout.row, fileList));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, DownloadActivity.class);
		intent.putExtras(downloadExtras.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.fileDeleteMenu) {
			startActivity(new Intent(this, FileDeleteViewActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
