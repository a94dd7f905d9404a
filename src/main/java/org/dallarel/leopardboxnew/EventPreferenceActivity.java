/*
 * Shows the emergency-alert settings from callpreferences, with two entries that start or stop
 * alerting. Whether they are enabled follows LeopardBoxActivity.mService.eventThreadStatus when
 * the screen opens. Neither entry acts directly: each sets a static request flag on
 * LeopardBoxActivity and closes the screen. Starting requires a saved first phone number, which is
 * reread through CallPreferenceInfo.getPrefs first, and otherwise a warning dialog is shown.
 */
package org.dallarel.leopardboxnew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class EventPreferenceActivity extends PreferenceActivity
{
	private static final String TAG = "EventPreferenceActivity";
	static Preference bindPref;
	static Preference unBindPref;
	static Intent intent=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ 		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.callpreferences);
	
        bindPref = findPreference("bindPref");
         
        // With no service the bind entry keeps the enabled state from the XML, while the unbind
        // entry below is disabled.
        if(LeopardBoxActivity.mService != null)
        {
        	if(LeopardBoxActivity.mService.eventThreadStatus == true)
        		bindPref.setEnabled(false);
        	else
        		 bindPref.setEnabled(true);
        }
        
        bindPref.setOnPreferenceClickListener(
                 new Preference.OnPreferenceClickListener()
                 {
                 public boolean onPreferenceClick(Preference preference)
                 {
                		// Reloads the preferences so a number typed on this same screen counts
                		// before it is checked.
                		CallPreferenceInfo.getPrefs();
                		// An empty first number would leave the alert with no one to message, so
                		// the start request is refused.
                		if(CallPreferenceInfo.phoneNo1Preference.isEmpty() == false)
                		{
                			// 긴급 알림 시작 요청 후 종료                                	
                			LeopardBoxActivity.requestEmergencyStart = true;
                			finish();
                		}
                		else
                		{
                			alertInputError();
                		}
                     return true;
                 }
                 });
 
        unBindPref = findPreference("unbindPref");
        
        // Exactly one of the two entries is enabled while a service exists: stop while the event
        // thread runs, start otherwise.
        if(LeopardBoxActivity.mService != null)
        {
        	if(LeopardBoxActivity.mService.eventThreadStatus == true)
        		unBindPref.setEnabled(true);
        	else
        		unBindPref.setEnabled(false);
        }
        else
        {
        	unBindPref.setEnabled(false);
        }
        
        unBindPref.setOnPreferenceClickListener(
                 new Preference.OnPreferenceClickListener()
                 {
                 public boolean onPreferenceClick(Preference preference)
                 {
                     // 긴급 알림 중지 요청 후 종료
                     LeopardBoxActivity.requestEmergencyStop = true;
                     finish();
                     return true;
                 }
                 });
	}
	
	/**
	 * Shown only when start is pressed with no first phone number, and the screen stays open so it
	 * can be entered.
	 */
	private void alertInputError()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
              dialog.dismiss();
         }
        });
        
        String title = getResources().getString(R.string.AlertWarning);
        String text = getResources().getString(R.string.AlertEmergencyInputError1);					                    
	    
	    alert.setTitle(title);		                    
	    alert.setMessage(text);
	    alert.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Preferences 데이터 획득 후 종료
		CallPreferenceInfo.getPrefs();
		// Preferences are reloaded just before leaving so the rest of the app sees the edited
		// values.
		super.onBackPressed();

	}
	
}
