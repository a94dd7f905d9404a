package org.dallarel.leopardboxnew;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The box's address from the default preferences. Without a setting it is the box's address on
 * the phone's hotspot.
 */
class PreferenceInfo {
	public static Context context = null;

	public static String ip_address = null;

	static public void getIpAddress() {
		if (context == null) { return; }
		ip_address = PreferenceManager.getDefaultSharedPreferences(context).getString("ipAddressPref", "192.168.43.4");
	}
}
