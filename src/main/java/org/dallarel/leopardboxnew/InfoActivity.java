/*
 * Shows the app's label and version name in a single text view built in code.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** The app's name and version, read from its package. */
public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView infoText = new TextView(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			infoText.setText(info.applicationInfo.loadLabel(getPackageManager()) + "\nVersion " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, only the app name resource is shown.
			infoText.setText(R.string.app_name);
		}
		setContentView(infoText);
	}
}
