package org.dallarel.leopardboxnew;

import android.app.Application;

/**
 * The application: which model this build talks to, and what the screens share (the box's live
 * channel count and this phone's number).
 */
public class MyApp extends Application {

	private int liveChannelCount = 1;
	private String phoneNumber = "";

	// Callers compare the model name with ==, so it stays a literal.
	public String getModelName() {
		return "MOBI";
	}

	public boolean getLbsMode() {
		return true;
	}

	public boolean getDebugMode() {
		return false;
	}

	public int getLiveChannelCount() {
		return liveChannelCount;
	}

	public void setLiveChannelCount(int count) {
		liveChannelCount = count;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String number) {
		phoneNumber = number;
	}
}
