/*
 * Runs the emergency path against the box from PhoneHost. It covers starting BackgroundService
 * from the settings, the main screen and EventActivity; the LBS setup and reports on the event
 * connection; shock events that open EventCallingActivity; and that screen's countdown, call, MMS
 * and SMS. Robolectric builds the service and hands it to bindService through the shadow
 * application. Each test resets the static fields that outlive a single test, and the phone
 * numbers, plate and driver come from settings written before each test.
 */
package org.dallarel.leopardboxnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class EventTest extends PhoneHost {
	/**
	 * A shock event in the box's x#y#z#shock#lat#long form.
	 */
	static final String EVENT = "0.12#-0.30#1.85#2.40#3733.5000#12658.6800";
	byte[] picture;
	File eventImage;

	@Before
	public void boxWithPicture() throws Exception {
		// Static fields survive between tests, so the service bound in an earlier test is cleared
		// here.
		EventActivity.mService = null;
		EventActivity.mBound = false;
		sms().clearLastSentTextMessageParams();
		// The box sends shot.jpg with events and reports, and the assertions expect the app to
		// save it as event_image.jpg.
		picture = jpeg(8000);
		write(boxFolder, "shot.jpg", picture);
		eventImage = new File(storage, "event_image.jpg");
		// Phone number 1 receives the SMS and MMS and number 2 the call, as the assertions below
		// check.
		setting("phoneNo1TextPref", "01099998888");
		setting("phoneNo2TextPref", "01077776666");
		setting("licensePlateNumberTextPref", "12GA3456");
		setting("driverNameTextPref", "Kim");
	}

	/** The host's part: the service that bindService connects to. */
	private void hostService() {
		// Registers the created service's binder so that a bindService call for BackgroundService
		// connects to it.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
	}

	private ActivityController<LeopardBoxActivity> mainWithRunningService() throws Exception {
		startBox();
		hostService();
		ActivityController<LeopardBoxActivity> main = Robolectric.buildActivity(LeopardBoxActivity.class).setup();
		// The flag asks the main screen to start the service, and pausing then resuming makes it
		// act on the flag.
		LeopardBoxActivity.requestEmergencyStart = true;
		main.pause().resume();
		waitFor("the service to start", 15, () -> box.heard.contains("event start"));
		return main;
	}

	private static void click(EventPreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		// Calls the click listener directly, as a tap on the preference would.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void eventSettingsStartAndStopTheServiceWhichSendsTheLbsSetupAndReadsReports() throws Exception {
		// With the first phone number empty, starting the service must be refused.
		setting("phoneNo1TextPref", "");
		setting("lbsEnablePref", true);
		startBox();
		hostService();
		ActivityController<LeopardBoxActivity> main = Robolectric.buildActivity(LeopardBoxActivity.class).setup();

		EventPreferenceActivity settings = Robolectric.buildActivity(EventPreferenceActivity.class).setup().get();
		assertFalse(settings.findPreference("unbindPref").isEnabled());
		click(settings, "bindPref");
		// An input error dialog appears, and the settings screen stays open.
		assertEquals(app.getString(R.string.AlertEmergencyInputError1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(settings.isFinishing());
		setting("phoneNo1TextPref", "01099998888");
		click(settings, "bindPref");
		assertTrue(settings.isFinishing());
		// The service starts only once the main screen resumes after the settings close.
		main.pause().resume();
		waitFor("the service to start", 15, () -> box.heard.contains("event start"));
		// With LBS switched on, the service sends the setup carrying the switch and the phone
		// number that MyApp keeps.
		waitFor("the LBS setup", 5, () -> box.heard.contains("lbs setup enable 1 phone 01012345678"));

		settings = Robolectric.buildActivity(EventPreferenceActivity.class).setup().get();
		// Reopened settings reflect the running service: start is disabled and stop is enabled.
		assertFalse(settings.findPreference("bindPref").isEnabled());
		assertTrue(settings.findPreference("unbindPref").isEnabled());

		box.sendAlive();
		// The report's fields come back on LbsInfoActivity as date, time, latitude, longitude and
		// speed.
		box.type("lbs 20261217#184500#3733.5000#12658.6800#60");
		// Waits for the whole picture rather than just for the file to appear.
		waitFor("the report's picture", 10, () -> eventImage.length() == picture.length);
		assertArrayEquals(picture, Files.readAllBytes(eventImage.toPath()));
		assertTrue(BackgroundService.eventThreadStatus);
		// The text view set as LbsInfoActivity's content is its only view.
		String shown = ((TextView) ((android.view.ViewGroup) Robolectric.buildActivity(LbsInfoActivity.class).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertEquals("Date: 20261217\nTime: 184500\nLatitude: 3733.5000\nLongitude: 12658.6800\nSpeed: 60", shown);

		// Stopping from the settings, then resuming the main screen, stops the service and ends
		// its event thread.
		click(settings, "unbindPref");
		main.pause().resume();
		waitFor("the service to stop", 15, () -> box.heard.contains("event stop") && !BackgroundService.eventThreadStatus);
	}

	@Test
	public void shockEventSavesThePictureAndOpensTheCountdown() throws Exception {
		mainWithRunningService();
		// Discards the screen the main screen started, so the next started screen is the
		// countdown.
		nextScreen();
		box.type(EVENT);
		waitFor("the countdown", 15, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent countdown = shadowOf(app).getNextStartedActivity();
		assertEquals(EventCallingActivity.class.getName(), countdown.getComponent().getClassName());
		// The event text is passed on unchanged, and the attached picture is flagged as TRUE.
		assertEquals(EVENT, countdown.getStringExtra("event_data"));
		assertEquals("TRUE", countdown.getStringExtra("jpg_attached"));
		assertArrayEquals(picture, Files.readAllBytes(eventImage.toPath()));
		// The service thread ends after handing off a shock event.
		waitFor("the service thread to end", 5, () -> !BackgroundService.eventThreadStatus);
	}

	@Test
	public void exitEndsTheRunningServiceStartedByAnEarlierMainScreen() throws Exception {
		// Destroying the first main screen unbinds it, yet the service keeps running until a later
		// main screen ends it.
		mainWithRunningService().pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		LeopardBoxActivity main = Robolectric.buildActivity(LeopardBoxActivity.class).setup().get();
		// Back asks for confirmation; accepting stops the service and finishes the screen.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the service to stop", 15, () -> box.heard.contains("event stop") && !BackgroundService.eventThreadStatus);
		assertTrue(main.isFinishing());
	}

	@Test
	public void eventActivityBindsAndUnbindsTheService() throws Exception {
		startBox();
		hostService();
		EventActivity screen = Robolectric.buildActivity(EventActivity.class).setup().get();
		// EventActivity's own buttons start and stop the service.
		screen.findViewById(R.id.bindBtn).performClick();
		waitFor("the service to start", 15, () -> box.heard.contains("event start"));
		assertTrue(screen.findViewById(R.id.unbindBtn).isEnabled());
		screen.findViewById(R.id.unbindBtn).performClick();
		waitFor("the service to stop", 15, () -> box.heard.contains("event stop") && !BackgroundService.eventThreadStatus);
	}

	private EventCallingActivity countdown(int seconds) {
		Intent intent = new Intent(app, EventCallingActivity.class).putExtra("event_data", EVENT).putExtra("jpg_attached", "FALSE");
		EventCallingActivity screen = Robolectric.buildActivity(EventCallingActivity.class, intent).setup().get();
		// Overriding count after setup shortens the countdown to the given number of seconds.
		screen.count = seconds;
		return screen;
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void countdownSendsTheAlertSmsAtZero() throws Exception {
		final EventCallingActivity screen = countdown(2);
		// After one tick the screen shows 1 seconds.
		waitFor("a second counted", 5, () -> ((TextView) screen.findViewById(R.id.eventCallingCount)).getText().toString().equals("1 seconds"));
		waitFor("the alert", 10, () -> sms().getLastSentTextMessageParams() != null);
		// With no address from the geocoder, the text carries the plate, the driver and the
		// position taken from the event.
		String text = "EMERGENCY/12GA3456/Kim/LAT:37.5583333/LOG:126.9780000";
		assertEquals("01099998888", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(text, sms().getLastSentTextMessageParams().getText());
		// The same text is also shown in a dialog.
		assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		sms().clearLastSentTextMessageParams();
		EventCallingActivity found = countdown(1);
		Address address = new Address(Locale.KOREA);
		address.setAddressLine(0, "Sejong-daero 110");
		// When the geocoder finds an address, its line takes the place of the coordinates in the
		// text.
		shadowOf(found.geoCoder).setFromLocation(Arrays.asList(address));
		waitFor("the alert with the address", 10, () -> sms().getLastSentTextMessageParams() != null);
		assertEquals("EMERGENCY/12GA3456/Kim//Sejong-daero 110 \n", sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void callCancelAndMmsStopTheCount() throws Exception {
		EventCallingActivity screen = countdown(2);
		screen.findViewById(R.id.eventCallingCancelBtn).performClick();
		EventCallingActivity called = countdown(2);
		called.findViewById(R.id.eventCallingCallBtn).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to phone number 2, while the MMS goes to number 1 with the same text the
		// SMS would carry.
		assertEquals("tel:01077776666", call.getDataString());
		EventCallingActivity mms = countdown(2);
		mms.findViewById(R.id.eventCallingMMSBtn).performClick();
		waitFor("the MMS", 5, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("01099998888", send.getStringExtra("address"));
		assertEquals("EMERGENCY/12GA3456/Kim/LAT:37.5583333/LOG:126.9780000", send.getStringExtra("sms_body"));

		// The counts are saved, and after a second and a half with the looper run none has moved
		// and no SMS has gone out, so each of the three buttons stopped its countdown.
		int[] counts = {screen.count, called.count, mms.count};
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(counts, new int[] {screen.count, called.count, mms.count});
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void mmsWithLocationOnLeavesTheScreenFreeUsesTheLastFixAndKeepsThePictureForTheMmsApp() throws Exception {
		// With the location method set to 1 and an event without lat and long fields, the position
		// must come from the simulated GPS fix.
		setting("locationDetectMethodPref", "1");
		write(storage, "event_image.jpg", picture);
		Intent intent = new Intent(app, EventCallingActivity.class).putExtra("event_data", "0.12#-0.30#1.85#2.40").putExtra("jpg_attached", "TRUE");
		ActivityController<EventCallingActivity> screen = Robolectric.buildActivity(EventCallingActivity.class, intent).setup();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		shadowOf(locations).simulateLocation(fix);
		long start = System.currentTimeMillis();
		screen.get().findViewById(R.id.eventCallingMMSBtn).performClick();
		// The click must return within a second, so the wait for a location does not hold up the
		// UI thread.
		assertTrue(System.currentTimeMillis() - start < 1000);
		waitFor("the MMS", 15, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("EMERGENCY/12GA3456/Kim/LAT:37.5665000/LOG:126.9780000", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
		// The picture stays while the MMS app may still read it. It is removed, along with the
		// location listeners, only when the screen is destroyed after finishing.
		screen.pause().stop();
		assertTrue(eventImage.exists());

		screen.restart().resume().get().finish();
		screen.pause().stop().destroy();
		assertFalse(eventImage.exists());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void smsNoticeOffSendsNothing() throws Exception {
		// With the SMS notice switched off, the countdown still reaches its dialog but sends no
		// message.
		setting("smsNotiCheckPref", false);
		countdown(1);
		waitFor("the alert dialog", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(sms().getLastSentTextMessageParams());
	}
}
