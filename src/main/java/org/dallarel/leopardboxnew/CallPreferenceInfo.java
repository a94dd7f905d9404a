/*
 * Loads the user's notification settings from the app's default SharedPreferences into static
 * fields that other code reads directly. context must be set before getPrefs; while it is null,
 * getPrefs returns and every field keeps its previous value.
 */
package org.dallarel.leopardboxnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class CallPreferenceInfo {
	 // Get Preference Key 	    
	public static final String TAG = LeopardBoxActivity.class.getSimpleName();

	public static Context context = null;

	public static String licensePlateNumberPreference = null;
	public static String driverNamePreference = null;
	public static String phoneNo1Preference = null;
	public static String phoneNo2Preference = null;
	/**
	 * getPrefs does not load this field, so it keeps its last assigned value, null at first.
	 */
	public static String emailAddressPreference = null;
 
    public static boolean VoiceNotificationPreference; //true is checkd
    public static boolean SmsNotificationPreference; //true is checkd

	public static int locationDetectPreference = 0;
 
	static public void getPrefs(){
		if(context==null){return;}		
		SharedPreferences values=PreferenceManager.getDefaultSharedPreferences(context);		

		licensePlateNumberPreference=values.getString("licensePlateNumberTextPref", ""); 
 	    driverNamePreference=values.getString("driverNameTextPref", "");
 	    phoneNo1Preference=values.getString("phoneNo1TextPref", "");
 	    phoneNo2Preference=values.getString("phoneNo2TextPref", ""); 	

 	    // Both flags default to true when the key is absent.
 	    VoiceNotificationPreference=values.getBoolean("voiceCallNotiCheckPref", true); 
 	    SmsNotificationPreference=values.getBoolean("smsNotiCheckPref", true); 
 	    
 	    // Stored as a string and parsed: an absent key gives 0, and a non-numeric value throws
 	    // NumberFormatException.
 	    locationDetectPreference = Integer.valueOf(values.getString("locationDetectMethodPref", "0")); 
	}

	static public void printPrefs(){
		Log.i(TAG, "phoneNo1Preference : " + phoneNo1Preference );
		Log.i(TAG, "phoneNo2Preference : " + phoneNo2Preference);
		Log.i(TAG, "emailAddressPreference : " + emailAddressPreference);
		Log.i(TAG, "VoiceNotification : " + VoiceNotificationPreference);
		Log.i(TAG, "SmsNotificationPreference  : " + SmsNotificationPreference);
	}
}
