package org.dallarel.leopardboxnew;

import android.content.Context;
import android.preference.PreferenceManager;

/** The LBS switch from the default preferences, set on the Setup screen. */
class LbsPreferenceInfo {
	public static Context context = null;

	public static boolean lbs_enable = false;

	static public void getPrefs() {
		if (context == null) { return; }
		lbs_enable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lbsEnablePref", false);
	}

	/** Fills the setup for the box with the switch and the phone number that MyApp keeps. */
	static public void getPrefs(LbsSetupInfo setup) {
		getPrefs();
		if (context == null) { return; }
		setup.lbs_enable = lbs_enable ? 1 : 0;
		setup.phone_number = ((MyApp) context.getApplicationContext()).getPhoneNumber();
	}
}
