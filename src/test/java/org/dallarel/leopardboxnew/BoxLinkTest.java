/*
 * Drives the recording list, download, playback and live screens against a box from PhoneHost that
 * serves the files in boxFolder, and checks what lands in storage. Downloads run off the test
 * thread, so each test waits for a visible result, such as the button reading Play or the error
 * text. silentBox replaces that box with one that stops sending partway, to reach the cancel and
 * failure paths.
 */
package org.dallarel.leopardboxnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BoxLinkTest extends PhoneHost {

	/**
	 * Opens DownloadActivity with the given extras and presses start, the step every download here
	 * begins with.
	 */
	private DownloadActivity download(Intent intent) {
		final DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		screen.findViewById(R.id.downloadStartBtn).performClick();
		return screen;
	}

	private static String buttonText(DownloadActivity screen) {
		return ((Button) screen.findViewById(R.id.downloadStartBtn)).getText().toString();
	}

	@Test
	public void playListsRecordingsAndDownloadsThemWithTheirCompanions() throws Exception {
		// Front and rear are filled from fixed seeds, so the byte comparisons below catch any lost
		// or misplaced data.
		byte[] front = new byte[3000000], rear = new byte[1200000], thumbnail = jpeg(8000);
		new Random(1).nextBytes(front);
		new Random(2).nextBytes(rear);
		write(boxFolder, "20261201_080000.avi", front);
		write(boxFolder, "20261201_080000_R.avi", rear);
		write(boxFolder, "20261201_080000.jpg", thumbnail);
		write(boxFolder, "20261202_090000.avi", new byte[100]);
		storage.mkdirs();
		// The box starts only after its folder is filled. The live channel count of 2 set next
		// makes downloads fetch the _R rear file as well.
		startBox();
		((MyApp) app).setLiveChannelCount(2);

		FileViewActivity list = Robolectric.buildActivity(FileViewActivity.class).setup().get();
		ListView rows = list.getListView();
		// Only the two recordings become rows; the rear file and the thumbnail in the folder are
		// not listed.
		assertEquals(2, rows.getAdapter().getCount());
		FileInfo first = (FileInfo) rows.getAdapter().getItem(0);
		assertEquals("20261201_080000.avi", first.getFileName());
		assertNotNull(first.getThumbnail());
		assertNull(((FileInfo) rows.getAdapter().getItem(1)).getThumbnail());

		rows.performItemClick(null, 0, 0);
		Intent chosen = shadowOf(app).getNextStartedActivity();
		// The title extra keeps its NUL padding to the full name field, unlike the row name.
		assertEquals(ClientSocket.FILE_NAME_SIZE, chosen.getStringExtra("title").length());
		assertEquals("0", chosen.getStringExtra("folder_type"));
		assertArrayEquals(thumbnail, chosen.getByteArrayExtra("img_data"));
		final DownloadActivity screen = download(chosen);
		// The large download gets a long wait; the button turning to Play marks its end.
		waitFor("the download", 60, () -> buttonText(screen).equals("Play"));
		assertEquals("Current Progress : 100", ((TextView) screen.findViewById(R.id.downloadProgressInfo)).getText().toString());
		assertArrayEquals(front, Files.readAllBytes(new File(storage, "20261201_080000.avi").toPath()));
		assertArrayEquals(rear, Files.readAllBytes(new File(storage, "20261201_080000_R.avi").toPath()));
		assertArrayEquals(thumbnail, Files.readAllBytes(new File(storage, "20261201_080000.jpg").toPath()));

		screen.findViewById(R.id.downloadStartBtn).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		String path = new File(storage, "20261201_080000.avi").getPath();
		assertEquals(path, play.getStringExtra("title"));
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(path, shadowOf(view).getVideoPath());

		rows.performItemClick(null, 1, 1);
		final DownloadActivity second = download(shadowOf(app).getNextStartedActivity());
		waitFor("the second download", 20, () -> buttonText(second).equals("Play"));
		assertEquals(100, new File(storage, "20261202_090000.avi").length());
		// Even with two channels, a recording without a rear file leaves no _R file behind.
		assertFalse(new File(storage, "20261202_090000_R.avi").exists());

		shadowOf(list).clickMenuItem(R.id.fileDeleteMenu);
		assertEquals(FileDeleteViewActivity.class.getName(), nextScreen());
	}

	/** A box that sends an 8-byte front file when frontCompletes, else the first header of a 1000-byte file and then goes silent. */
	private volatile boolean frontCompletes = false;

	/**
	 * Listens on the command port on loopback and serves one phone connection after another until
	 * the server is closed. Each request is read as a command int plus a name field. With
	 * frontCompletes, the front file comes as one 8-byte packet and a header with remain_size 0,
	 * and the second request gets the first header of a 1000-byte file and no data. Otherwise the
	 * front file gets that stalled header at once.
	 */
	private ServerSocket silentBox() throws IOException {
		final ServerSocket server = new ServerSocket(ClientSocket.COMMAND_PORT, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket phone = server.accept();
					DataInputStream input = new DataInputStream(phone.getInputStream());
					DataOutputStream output = new DataOutputStream(phone.getOutputStream());
					byte[] request = new byte[4 + ClientSocket.FILE_NAME_SIZE];
					input.readFully(request);
					if (frontCompletes) {
						// A 6-int header for an 8-byte file, two zero ints as its 8 bytes, then a
						// header with remain_size 0 that ends it.
						for (int value : new int[] {8, 8, 8, 100, 0, 0, 0, 0, 8, 0, 0, 100, 0, 0}) output.writeInt(value);
						input.readFully(request);
					}
					for (int value : new int[] {1000, 1000, 1000, 0, 0, 0}) output.writeInt(value);
					output.flush();
				}
			} catch (IOException e) {
			}
		}).start();
		return server;
	}

	@Test
	public void cancelledOrSilentDownloadsRemoveThePartialFilesAndAnUnwritableOneFails() throws Exception {
		storage.mkdirs();
		final File partial = new File(storage, "20261203_100000.avi"), rear = new File(storage, "20261203_100000_R.avi");
		// A NUL-padded title like the one the list passes on.
		Intent intent = new Intent(app, DownloadActivity.class).putExtra("title", "20261203_100000.avi\0\0\0").putExtra("folder_type", "0");
		try (ServerSocket server = silentBox()) {
			final DownloadActivity cancelled = download(intent);
			waitFor("the partial file", 10, partial::exists);
			Thread.sleep(500);
			cancelled.findViewById(R.id.downloadCancelBtn).performClick();
			assertEquals(app.getString(R.string.AlertCancelDownload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Running the main looper and then 3 seconds of its clock lets the confirmed cancel
			// finish the screen.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertTrue(cancelled.isFinishing());
			waitFor("the cancelled file removed", 10, () -> !partial.exists());

			frontCompletes = true;
			((MyApp) app).setLiveChannelCount(2);
			// Now the front file completes and the rear one stalls, so the error must also remove
			// the finished front file.
			final DownloadActivity silent = download(intent);
			waitFor("the rear file", 10, rear::exists);
			waitFor("the download error", 20, () -> ((TextView) silent.findViewById(R.id.downloadProgressInfo)).getText().toString().equals("Download Error !! "));
			assertFalse(partial.exists() || rear.exists());
		}

		// A directory at the front file's path means the file cannot be written there.
		partial.mkdir();
		final DownloadActivity unwritable = download(intent);
		waitFor("the download error", 5, () -> ((TextView) unwritable.findViewById(R.id.downloadProgressInfo)).getText().toString().equals("Download Error !! "));
	}

	@Test
	public void liveShowsThePicturesInTurnUntilLeft() throws Exception {
		final byte[] one = jpeg(40), two = jpeg(80);
		write(boxFolder, "a.jpg", one);
		write(boxFolder, "b.jpg", two);
		startBox();
		// setup runs onResume, which starts the live picture.
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
		final ImageView view = controller.get().liveView;
		waitFor("the first picture", 10, () -> shows(view, one));
		waitFor("the second picture", 10, () -> shows(view, two));
		assertTrue(box.live);
		controller.pause();
		// Pausing the screen must turn the box's live flag back off.
		waitFor("the live picture to stop", 10, () -> !box.live);
	}

	/**
	 * Robolectric records the bytes a bitmap was decoded from, so the check compares them with the
	 * picture the box sent.
	 */
	private static boolean shows(ImageView view, byte[] picture) {
		return view.getDrawable() instanceof BitmapDrawable
				&& Arrays.equals(picture, shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromBytes());
	}
}
