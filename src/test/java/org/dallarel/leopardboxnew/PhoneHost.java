/*
 * Base class of the Robolectric tests. Before each test it rewrites the box address setting,
 * grants phone-state permission, sets a line-1 number, and resets static fields of the app's
 * classes so that no state carries over between tests. After each test it drops the client
 * connections and closes any box a test started. Subclasses use the helpers to write settings and
 * files, to build JPEG bytes, to poll the main looper with a time limit, and to read which screen
 * was started next.
 */
package org.dallarel.leopardboxnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.BoxStandIn;

/** The phone's part for the tests: settings, permissions, a phone number, the box and its folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost {
	/**
	 * TemporaryFolder makes a new folder before each test and deletes it afterwards, so boxFolder
	 * starts empty every time.
	 */
	@Rule public TemporaryFolder temporary = new TemporaryFolder();
	Application app;
	File storage;
	File boxFolder;
	/**
	 * Stays null unless a test calls startBox, and hangUp closes it only in that case.
	 */
	BoxStandIn box;

	@Before
	public void phone() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Tests that need another address overwrite this one with setting before building an
		// activity.
		setting("ipAddressPref", "127.0.0.1");
		// Storage permission is deliberately not granted here; the permission test depends on its
		// absence.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The raw number. MyApp is expected to report it as 01012345678.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82-10-1234-5678");
		// The app's own save folder. Tests put files here as if they had already been downloaded.
		storage = new File(Environment.getExternalStorageDirectory(), LeopardBoxActivity.saveFolderName);
		// BoxStandIn sends this folder's name, NORMAL, with every recording it lists.
		boxFolder = temporary.newFolder("NORMAL");
		// These classes hold the context and their state in static fields, which can outlive a
		// test, so each one is reset to this test's application and to idle values.
		PreferenceInfo.context = app;
		PreferenceInfo.getIpAddress();
		CallPreferenceInfo.context = app;
		LbsPreferenceInfo.context = app;
		LbsPreferenceInfo.lbs_enable = false;
		LeopardBoxActivity.mService = null;
		LeopardBoxActivity.mBound = false;
		LeopardBoxActivity.requestEmergencyStart = false;
		LeopardBoxActivity.requestEmergencyStop = false;
		BackgroundService.eventThreadStatus = false;
	}

	@After
	public void hangUp() throws IOException {
		// Both client connections are dropped before the box closes its sockets.
		ClientSocket.disconnect();
		ClientSocket.disconnectEventServer();
		if (box != null) box.close();
	}

	/**
	 * Booleans are stored as booleans and every other value is cast to String, so any other type
	 * throws ClassCastException. commit writes synchronously, so an activity built next reads the
	 * value.
	 */
	void setting(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	void startBox() throws IOException {
		box = new BoxStandIn(boxFolder, "127.0.0.1");
	}

	/**
	 * The height is fixed at 30 pixels, and the noise is seeded with the width, so equal widths
	 * give equal bytes.
	 */
	static byte[] jpeg(int width) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedImage image = new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB);
		// Noise, so that a wide picture is big: 8000 wide is over 128 KB.
		Random noise = new Random(width);
		for (int x = 0; x < width; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, noise.nextInt());
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	static File write(File folder, String name, byte[] data) throws IOException {
		// mkdirs lets a test write into storage before the app has created the folder.
		folder.mkdirs();
		return Files.write(new File(folder, name).toPath(), data).toFile();
	}

	/** Runs the main thread's work until the condition holds, for at most the given seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// The limit is real time, not the looper's clock. Each round idles the main looper, checks
		// the condition, then sleeps 50 ms so that background threads can progress and post back.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		fail("waited " + seconds + " s for " + what);
	}

	/**
	 * Started intents are queued, and each call removes one. It returns null when none is left,
	 * the action when the intent names no component, and otherwise the class name.
	 */
	String nextScreen() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}
}
