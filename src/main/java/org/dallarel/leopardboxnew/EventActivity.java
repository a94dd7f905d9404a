/*
 * Starts and binds BackgroundService from one button and stops it from another, and event
 * reception begins once the binding connects. The service reference, binding flag, service name
 * and intent are static, so a recreated screen sees the running service and sets its buttons from
 * eventThreadStatus. onDestroy only unbinds, so a service started with startService keeps running
 * until the stop button stops it.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class EventActivity extends Activity {

	Button bindBtn;
	Button unbindBtn;

	private static final String TAG = "EventActivity";

	/**
	 * Static so they survive this activity being destroyed and recreated.
	 */
	static BackgroundService mService = null;
	static boolean mBound = false;
	static ComponentName mServiceName;

	static Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);

		Log.d(TAG, "starting service");
		
		bindBtn = (Button) findViewById(R.id.bindBtn);
		// Adjusted only when a service from an earlier visit is known; otherwise the layout's
		// defaults apply.
		if(mService != null)
		{
			if(mService.eventThreadStatus)
				bindBtn.setEnabled(false);
			else
				bindBtn.setEnabled(true);
		}
		
		bindBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View V) {				
				intent = new Intent(EventActivity.this, BackgroundService.class);

				// Started as well as bound so the service outlives the binding; the returned name
				// is reused to stop it.
				mServiceName = startService(intent);
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		});
		
		unbindBtn = (Button) findViewById(R.id.unbindBtn);
		if(mService != null)
		{
			if(mService.eventThreadStatus)
				unbindBtn.setEnabled(true);
			else
				unbindBtn.setEnabled(false);
		}

		unbindBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View V) {
				if (mBound) {									
					mService.eventReceivingStop();
					unbindService(mConnection);

					Log.i("org", "Try unBinding"); 
					intent.setComponent(mServiceName);
					stopService(intent);

					mBound = false;
				} else {
					mService.eventReceivingStop();
					
					intent.setComponent(mServiceName);
					stopService(intent);
				}
			}
		});

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		// Event reception begins only once the binder arrives, which happens asynchronously after
		// bindService.
		public void onServiceConnected(ComponentName className, IBinder service) {
			BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			
			mService.eventReceivingStart();
			
			unbindBtn.setEnabled(true);
		}

		public void onServiceDisconnected(ComponentName className) {
			mBound = false;

			Log.i("org", "unBinding");
			mService.stopSelf();
		}
	};

	@Override
	protected void onDestroy() {
		if (mBound == true) {
			unbindService(mConnection);
			Log.i("org", "Try unBinding");
			mBound = false;

		}

		super.onDestroy();
	}

}
