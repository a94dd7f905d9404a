/*
 * Reads the report every time the screen resumes, from the service that LeopardBoxActivity holds,
 * so coming back to the screen shows any newer report.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The last location report that the running event service received from the box. */
public class LbsInfoActivity extends Activity {
	TextView lbsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lbsText = new TextView(this);
		setContentView(lbsText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundService service = LeopardBoxActivity.mService;
		// A missing service, a missing report object and a position not yet read all give the same
		// message.
		if (service == null || service.lbsDataInfo == null || service.lbsDataInfo.position == null) {
			lbsText.setText("No location report has come from the box yet.");
			return;
		}
		EventDataInfo position = service.lbsDataInfo.position;
		// Each field is a NUL-padded byte array, and textOf cuts it at the first NUL.
		lbsText.setText("Date: " + ClientSocket.textOf(new String(position.dateStr))
				+ "\nTime: " + ClientSocket.textOf(new String(position.timeStr))
				+ "\nLatitude: " + ClientSocket.textOf(new String(position.latString))
				+ "\nLongitude: " + ClientSocket.textOf(new String(position.longString))
				+ "\nSpeed: " + ClientSocket.textOf(new String(position.speed)));
	}
}
