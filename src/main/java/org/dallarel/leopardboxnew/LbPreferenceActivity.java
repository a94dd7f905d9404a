package org.dallarel.leopardboxnew;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Setup: the box's address and the LBS switch. Leaving reloads them, so the next connection
 * uses the new address.
 */
public class LbPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.lbpreferences);
	}

	@Override
	public void onBackPressed() {
		PreferenceInfo.getIpAddress();
		LbsPreferenceInfo.getPrefs();
		super.onBackPressed();
	}
}
