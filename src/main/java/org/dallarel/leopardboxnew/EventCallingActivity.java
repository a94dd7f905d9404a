package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Emergency countdown screen. A timer counts down from count once per second, and if no button
 * stops it first, the alert SMS is sent at zero. The last location fix stands in for coordinates
 * missing from the event data.
 */
public class EventCallingActivity extends Activity implements LocationListener
{
	/**
	 * Seconds left before the automatic alert. The timer thread decrements it and
	 * TimeUpdateRunnable reads it on the main thread, setting it to -1 once it sends the alert.
	 */
	volatile int count = 30;

	static private final String TAG="CallingActivity";
	float gSensorXValue;
	float gSensorYValue;
	float gSensorZValue;
	float gSensorShockValue;
	double GPSLat;
	double GPSLong;
	String GPSData;
	String GSensorData;
	TextView callingCount;
	TextView callingInfo;
	volatile Location myLocation	= null;
	boolean jpgAttached = false;
	boolean wakeLockFlag = false;
	boolean keyguardLockFlag = false;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
	
	LocationManager locManager;
	Context context;
	Timer timer;
	TimeUpdateRunnable mRunnable;
	Handler mHandler; // 타이머에서 UI를 제어하기 위한 핸들러
	
	Geocoder geoCoder;
	StringBuffer juso;
	String sdFileName;

	private SoundPool soundPool;
    private int soundBeep;
	
	AnimationSet animationSet;
	ImageView callImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventcalling);

		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if(pm.isScreenOn() == false)
		{
			// Acquired only when the screen is off, and wakeLockFlag tells onStop whether there is
			// a lock to release.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wakeLock.acquire();
			wakeLockFlag = true;
		}
		
		KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		if(keyguardManager.inKeyguardRestrictedInputMode() == true)
		{
			// This follows the wake lock pattern: keyguardLockFlag tells onStop it must re-enable
			// the keyguard.
			keyguardLock = keyguardManager.newKeyguardLock("TAG");
			keyguardLock.disableKeyguard();
			keyguardLockFlag = true;
		}
		
		// Calling Activity 시작
		// 설정 Activity 로부터 전달되어 오는 파라미터 값 Setting
		Log.d(TAG,  "starting Calling service");
		
		context = this;
		
		// Preferences 값 획득
		CallPreferenceInfo.getPrefs();
		
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundBeep = soundPool.load(getBaseContext(), R.raw.beep, 1);
		
		String sdPath=Environment.getExternalStorageDirectory().getAbsolutePath();
		sdFileName = sdPath+"/Mobi-I"+"/event_image.jpg";
				
		// contentEquals is case-sensitive, so only exactly "TRUE" sets jpgAttached.
		if(getIntent().getStringExtra("jpg_attached").contentEquals("TRUE"))
		{
			jpgAttached = true;
		}
		else
		{
			jpgAttached = false;
		}
		
		String eventData = getIntent().getStringExtra("event_data");
		// Fields after the first are read only while tokens remain, and any missing one keeps its
		// default of 0.
		Scanner scanner =  new Scanner(eventData);          
        scanner.useDelimiter("#");
		
		// Event Data 는 '#' 으로 구분된 G센서 X,Y,Z, 충격값, 위도, 경도 순서
		gSensorXValue =	scanner.nextFloat();
		
		try
		{
	        if(scanner.hasNext())
	        	gSensorYValue =	scanner.nextFloat();
			
	        if(scanner.hasNext())
	        	gSensorZValue =	scanner.nextFloat();
			
	        if(scanner.hasNext())
	        	gSensorShockValue =	scanner.nextFloat();
			
	        if(scanner.hasNext())
	        	GPSLat =	scanner.nextDouble();
			
	        if(scanner.hasNext())
	        	GPSLong =	scanner.nextDouble();
			
			Log.i("org.dallarel.leopardboxnew", "Event data " + gSensorZValue +"  "+ gSensorShockValue +"  "+ GPSLat +"  "+ GPSLong);
			
			// Zero means no GPS value, so it is left unconverted. GetLocations then falls back to
			// the last fix from onLocationChanged.
			if(GPSLat != 0)
			{
				// GPS 측정값을 도 단위 좌표로 변환
				GPSLat = parseLatOrLongVal(GPSLat);
			}
			 
			if(GPSLong != 0)
			{
				// GPS 측정값을 도 단위 좌표로 변환
				GPSLong = parseLatOrLongVal(GPSLong);
			}
	        
		} 
		catch (Exception e)
		{
			Log.e("ERROR", "TYPE MISMATCH");
			this.finish();
	    }
      
        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        // 0 means no location is needed (see SendSMSAndMMSMessage), 1 takes every GPS update, and
        // 2 uses the network provider.
        if(CallPreferenceInfo.locationDetectPreference == 1)
        {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,  0, this);
        }
        else if(CallPreferenceInfo.locationDetectPreference == 2)
        {
        	// 위치 정보를 1초에 한번씩 받아옴	
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,  0, this);
        }
        
        geoCoder= new Geocoder(this, Locale.KOREA);
        juso = new StringBuffer();
        
        
		// 전화 걸기 버튼 설정
		Button callBtn = (Button)findViewById(R.id.eventCallingCallBtn);
        callBtn.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View V) 
        	{
        			// 버튼을 누르는 순간 설정된 타이머 종료함
        			if(timer != null)
        				timer.cancel();
        			
        			// Dials phoneNo2Preference only when voice notification is on. Otherwise the
        			// button just stops the countdown.
        			if(CallPreferenceInfo.VoiceNotificationPreference == true)
        			{
		               try
		               {
		            	   Intent callIntent = new Intent(Intent.ACTION_CALL);
		            	   callIntent.setData(Uri.parse("tel:"+CallPreferenceInfo.phoneNo2Preference));
		            	   startActivity(callIntent);
		               }
		               catch (ActivityNotFoundException e)
		               {
		            	   Log.e(TAG, "ERROR to call");
		               }
        			}
        	}
        });
        
        // 취소 버튼
        Button callCancelBtn = (Button)findViewById(R.id.eventCallingCancelBtn);
        callCancelBtn.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View V)
        	{
                    
        			// 버튼을 누르는 순간 설정된 타이머 종료함
        			if(timer != null)
        				timer.cancel();     			
        	}
        });
		
        Button mmsBtn = (Button)findViewById(R.id.eventCallingMMSBtn);
        mmsBtn.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View V) 
        	{
                // 버튼을 누르는 순간 설정된 타이머 종료함
        		if(timer != null)
        			timer.cancel();        		
        		// The MMS path always attaches sdFileName, whatever jpgAttached holds. The address
        		// lookup may wait several seconds, so it runs off the main thread.
        		new Thread(new Runnable()
        		{
        			public void run()
        			{
        				SendSMSAndMMSMessage(true);
        			}
        		}).start();
        	}
        }); 
        		
        mHandler=  new Handler();					// 핸들러 생성 //스레드 요청을 담을 그릇만듬
        mRunnable = new TimeUpdateRunnable();	// Runnable 생성
        callingCount = (TextView)findViewById(R.id.eventCallingCount);
        callingInfo = (TextView)findViewById(R.id.eventCallingText);
        
        // Runs on the Timer thread, so UI work is posted to mHandler, which was created on the
        // main thread. The tick that brings count to 0 posts the runnable that sends the alert,
        // and the next tick cancels the timer.
        TimerTask myTask  = new TimerTask()
		{
			public void run() 
			{
				if(count > 0)
				{
					count--;
					mHandler.post(mRunnable);
				}
				else
				{
					// 타이머 정지시킴
					timer.cancel();
				}
			}
		};
		timer  = new Timer();
		// The first tick comes after 100 ms and then one every 1000 ms, so from 30 the alert fires
		// about 30.1 s after start.
		timer.schedule(myTask ,100, 1000);		

	}
	

	@Override
	public void onPause() 
	{
		Log.i(TAG,"OnPause Called");
		super.onPause();
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
			Log.d("Location", "location Changed");
			myLocation = location;
	}
	
	/**
	 * Builds the alert text and sends it to phoneNo1Preference only when SMS notification is on
	 * and the number is not empty. The text is returned even when nothing was sent, for display in
	 * the dialog.
	 */
	public String SendSMSAndMMSMessage(boolean isMMS)
	{
        // Location 정보가 있는 경우 주소값 버퍼에 저장함
		String smsMessage=null;
		boolean getJusoResult = false;
		juso.setLength(0);
		
		try
		{
			int retryCount;
			
        	if(CallPreferenceInfo.locationDetectPreference == 0)
        	{
        		// 위치정보가 필요하지 않을 경우
        		retryCount = 0;
        	}
        	else
        	{
        		// With the pre-decrement do-while, 6 gives six lookups with a 1 s sleep after each
        		// failure, so the calling thread, never the main one, can block about 6 s. A count
        		// of 0 still gives one lookup.
        		retryCount = 6;
        	}
			
			do
			{
				if(GetLocations(GPSLat,GPSLong) == true)
				{
					getJusoResult = true;
					break;
				}
				
				Thread.sleep(1000);
			}while(--retryCount > 0);
		}
		catch (Exception e)
		{
			// 주소 조회 실패 시 좌표값으로 전송
		} 
			
	    final String text_start = getResources().getString(R.string.AlertEmergencySendingStart);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				callingInfo.setText(text_start);
			}
		});
		// With an address the text is text/plate/name//address. Otherwise it carries coordinates
		// with 7 decimals, e.g. /LAT:37.5583333/LOG:126.9780000, from the last fix where the
		// event data had none, and 0 when neither had them.
		if((getJusoResult == true) && (juso.length() != 0))
		{
			String text = getResources().getString(R.string.AlertEmergency);
			smsMessage = text + "/" + CallPreferenceInfo.licensePlateNumberPreference+"/"+
		    		   		   		 CallPreferenceInfo.driverNamePreference+"//"+ juso;
		}
		else
		{
			double lat = GPSLat, lon = GPSLong;
			Location fix = myLocation;
			if(((lat == 0.0) || (lon == 0.0)) && (fix != null))
			{
				lat = fix.getLatitude();
				lon = fix.getLongitude();
			}
			String text = getResources().getString(R.string.AlertEmergency);
			smsMessage = text + "/" + CallPreferenceInfo.licensePlateNumberPreference+"/"+
		    		   		   		 CallPreferenceInfo.driverNamePreference+"/LAT:"+ String.format("%.7f",lat) + "/LOG:" + String.format("%.7f",lon);
		}
		
		// SMS 문자 전송
		if(CallPreferenceInfo.SmsNotificationPreference == true)
		{
			if(CallPreferenceInfo.phoneNo1Preference.isEmpty() == false)
			{
				if(isMMS == true)
				{
			    	// MMS 메시지 전송
					sendMMS(CallPreferenceInfo.phoneNo1Preference, smsMessage, sdFileName);
				}
				else
				{
					// SMS 만 전송
					sendSMS(CallPreferenceInfo.phoneNo1Preference, smsMessage);
				}
			}	
		}
		
		return smsMessage;
	}
		
	// GPS 측정값을 표준 좌표값으로 변환
	protected double parseLatOrLongVal(double val) 
	{
	    double valPost = ((((val/100.0)-(int)(val/100.0))*100.0))/60.0;
	    return ((int)(val/100.0)+valPost);
    }
	
	/**
	 * Appends the first geocoder result to juso, with a space after each address line and a
	 * newline after the address. If either coordinate is 0 the last listener fix is used. Returns
	 * false when there is no fix, the geocoder finds nothing, or it throws IOException.
	 */
	public boolean GetLocations(double latPoint, double longPoint) 
	{   
		List<Address> lstAddress = null;
		boolean retResult = true;

		if((latPoint ==0.0) || (longPoint == 0.0))
		{
			if(myLocation == null)
				return false;
			
			latPoint=myLocation.getLatitude();
			longPoint=myLocation.getLongitude();
		}
		
        try 
        {       
             lstAddress = geoCoder.getFromLocation(latPoint, longPoint, 1);
             
             if (!(lstAddress == null || lstAddress.isEmpty())) // 주소가 발견된 경우
             {
            	 for(Address addr : lstAddress)
            	 {
            		 int index = addr.getMaxAddressLineIndex();
            		 
            		 for(int i = 0; i <= index; i++)
            		 {
            			 // SendSMSAndMMSMessage clears juso first, so each message holds one address.
            			 juso.append(addr.getAddressLine(i));
                		 juso.append(" ");
            		 }
            		 
            		 juso.append("\n");
            	 }
            	 
                 retResult = true;
             }
             else
            	 retResult = false;
             
        }
        catch (IOException e)
        {
             e.printStackTrace();
             retResult = false;
        }
        
        return retResult;
    }
	
	@Override
	public void onStop() 
	{
		Log.i(TAG,"OnStop Called");
		
		// Stops the countdown so the alert is not sent after the screen is left.
		if(timer != null)
			timer.cancel();
		
		// 이미지 화일이 존재하는 경우 이미지 삭제
		// Only once the screen is finishing: the MMS app that stops it still reads the image.
		File file = new File(sdFileName);
		if(file.exists() && isFinishing())
		{
			file.delete();
		}

		// Together with reset flags, each lock is released only if onCreate took it, and only
		// once.
		if(wakeLockFlag == true)
		{
			wakeLock.release();
			wakeLockFlag = false;
		}
		
		if(keyguardLockFlag == true)
		{
			keyguardLock.reenableKeyguard();
			keyguardLockFlag = false;
		}
		
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Taken in onCreate for the screen's whole life.
		locManager.removeUpdates(this);
		soundPool.release();
		super.onDestroy();
	}
	
	/**
	 * Posted to the main thread on every timer tick. The first to see 0 sends a plain SMS, never
	 * MMS, from another thread and shows the sent text in a dialog. Otherwise it shows the seconds
	 * left and beeps.
	 */
	public class TimeUpdateRunnable implements Runnable
	{
		public void run()
		{
			if(count == 0)
			{
				count = -1;
				 // 카운트 지정시간 종료후 동작할 내용을 설정 여기선 TextView에 문구변경
				if(callingCount != null)
					callingCount.setText(" ");
				
			    String sendingText = getResources().getString(R.string.AlertSendingEmergencyNotification);
				if(callingInfo != null)
					callingInfo.setText(sendingText);
				
				
				// SMS 전송 
				Log.i(TAG, "SEND SMS Message");
				
		        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		        
		        String detailTitle = getResources().getString(R.string.AlertSendingSMSMessageDetail);
			    String close = getResources().getString(R.string.AlertClose);
		        alert.setTitle(detailTitle);
		        
		        alert.setPositiveButton(close, new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int which) 
		        	{
		        		dialog.dismiss();
		        	}
		        });
		        
		        new Thread(new Runnable()
		        {
		        	public void run()
		        	{
		        		final String message = SendSMSAndMMSMessage(false);
		        		mHandler.post(new Runnable()
		        		{
		        			public void run()
		        			{
		        				alert.setMessage(message);
		        				// The screen may have been closed during the lookup.
		        				if(!isDestroyed())
		        					alert.show();
		        			}
		        		});
		        	}
		        }).start();
			}	
			else if(count > 0)
			{
				String text = getResources().getString(R.string.AlertUserInputWaiting);
				if(callingCount != null)
					callingCount.setText(count + " seconds");

				if(callingInfo != null)
					callingInfo.setText(text);
				
		    	soundPool.play(soundBeep, 10, 10, 0, 0, 1);
			}						
		}
	}	
	
	private void sendSMS(String phoneNumber, String message) 
	{	
	    Log.v("phoneNumber",phoneNumber);

	    Log.v("MEssage",message);

	    
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,Object.class), 0);   

	    SmsManager sms = SmsManager.getDefault();


	    sms.sendTextMessage(phoneNumber, null, message, pi, null);  

	}

	/**
	 * This does not send by itself. It hands the number, text and JPEG to another app through
	 * ACTION_SEND.
	 */
	private void sendMMS(String phoneNumber, String message, String fileName)
	{
	    Intent intent = new Intent(Intent.ACTION_SEND);

	    intent.putExtra("address", phoneNumber);

	    intent.putExtra("sms_body",message);
	    
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
	    intent.setType("image/jpeg");
	    
	    startActivity(intent);

	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
}
