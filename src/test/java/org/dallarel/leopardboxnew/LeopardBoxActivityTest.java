/*
 * Robolectric tests of the main screen, run on the phone setup from PhoneHost. Start-up is
 * expected to create the save folder, report the phone number in national form, pick a display
 * mode from the screen size and launch the splash screen, and each of the six buttons must start
 * its own screen. Play without storage permission asks for it and opens the list only after a
 * grant, and back asks before closing. A hotspot address in settings shows a progress dialog until
 * its task ends. Started screens are read one at a time through nextScreen, and dialogs through
 * Robolectric's latest-dialog shadows.
 */
package org.dallarel.leopardboxnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LeopardBoxActivityTest extends PhoneHost {

	@Test
	public void startShowsSplashAndEveryButtonOpensItsScreen() {
		// Storage is granted before setup, so start-up can create the save folder that the
		// isDirectory check expects.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LeopardBoxActivity main = Robolectric.buildActivity(LeopardBoxActivity.class).setup().get();

		assertTrue(storage.isDirectory());
		assertEquals("01012345678", ((MyApp) app).getPhoneNumber());
		// The default Robolectric screen is expected to give mode 0 and a spacer 5 high. The
		// 720x1280 dp test below expects 1 and 20.
		assertEquals(0, LeopardBoxActivity.displayMode);
		assertEquals(5, main.findViewById(R.id.dummy_vertical1).getLayoutParams().height);

		// Taking the splash intent off the queue here also keeps it from being read as a button's
		// screen in the loop.
		Intent splashIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// idleFor moves the main looper's clock on 3 seconds and runs the posts due by then. The
		// splash must finish itself within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());

		// The two arrays are parallel: a click on buttons[i] must start screens[i]. For example,
		// playBtn opens FileViewActivity directly because storage was granted above.
		int[] buttons = {R.id.liveBtn, R.id.playBtn, R.id.setupBtn, R.id.eventBtn, R.id.infoBtn, R.id.lbsBtn};
		Class<?>[] screens = {LiveActivity.class, FileViewActivity.class, LbPreferenceActivity.class,
				EventPreferenceActivity.class, InfoActivity.class, LbsInfoActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextScreen());
		}

		// On a second start a null line-1 number must not replace the number already known, so
		// getPhoneNumber still gives 01012345678.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		Robolectric.buildActivity(LeopardBoxActivity.class).setup();
		assertEquals("01012345678", ((MyApp) app).getPhoneNumber());
	}

	@Test
	public void displayModeFollowsScreenSize() {
		// The qualifiers must be set before the activity is built, or it gets the default
		// configuration.
		RuntimeEnvironment.setQualifiers("w720dp-h1280dp");
		LeopardBoxActivity main = Robolectric.buildActivity(LeopardBoxActivity.class).setup().get();
		assertEquals(1, LeopardBoxActivity.displayMode);
		assertEquals(20, main.findViewById(R.id.dummy_vertical1).getLayoutParams().height);
	}

	@Test
	public void playWithoutStoragePermissionAsksAndAGrantOpensTheList() {
		// Only READ_PHONE_STATE is granted (by PhoneHost), so play has to request storage.
		LeopardBoxActivity main = Robolectric.buildActivity(LeopardBoxActivity.class).setup().get();
		// Clearing the splash intent first lets the next read see the permission request.
		assertEquals(SplashActivity.class.getName(), nextScreen());
		main.findViewById(R.id.playBtn).performClick();

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(112, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The permission request's intent has only an action, so nextScreen returns that action
		// here instead of a class name.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextScreen());
		// The result is fed in directly. With request code 112, a denial must start nothing, and a
		// grant with the same code must open FileViewActivity.
		main.onRequestPermissionsResult(112, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(nextScreen());
		main.onRequestPermissionsResult(112, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(FileViewActivity.class.getName(), nextScreen());
	}

	@Test
	public void backAsksToCloseAndOnlyExitCloses() {
		LeopardBoxActivity main = Robolectric.buildActivity(LeopardBoxActivity.class).setup().get();
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.AlertCloseApp), shadowOf(ask).getTitle());
		// On the first back press, the negative button must leave the activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs any main-thread work posted by the click before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void hotspotAddressRunsTheHotspotTask() throws InterruptedException {
		setting("ipAddressPref", "192.168.43.4");
		Robolectric.buildActivity(LeopardBoxActivity.class).setup();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("WIFI AP ON..", shadowOf(progress).getTitle());
		// waitFor idles the main looper every 50 ms for up to 15 real seconds until the dialog
		// stops showing, and fails the test otherwise.
		waitFor("the hotspot task", 15, () -> !progress.isShowing());
	}
}
