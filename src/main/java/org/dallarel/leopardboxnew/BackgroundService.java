/*
 * Keeps a connection to the device's event server on a worker thread and turns incoming commands
 * into notifications, saved images and an emergency activity. Clients bind through LocalBinder.
 * eventReceivingStart launches a ServiceWorker, and eventReceivingStop raises a stop flag and
 * tears the connection down through ClientSocket. The worker shares the volatile eventThreadStatus
 * and eventReceivingStopFlag with these calls. When the worker ends, it clears the status, stops
 * the service and posts a stop notification.
 */
package org.dallarel.leopardboxnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.FileOutputStream;

public class BackgroundService extends Service{

	/**
	 * Static so eventThreadStatus() can answer without a service instance; true from start until
	 * the worker's run finishes.
	 */
	static volatile boolean eventThreadStatus =false;	
	/**
	 * Created once per worker and reused for every LBS packet, so each packet overwrites the
	 * previous one's fields.
	 */
	LbsDataInfo lbsDataInfo ;
	
	public class LocalBinder extends Binder 
	{
    	BackgroundService getService() {			
    		return BackgroundService.this;
    	}
	}
	
	private final IBinder mBinder=new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {			
    	return mBinder;		
	}
	
	public String getString(){
		return "TEST";
	}

	/**
	 * Checked by the worker between reads and during its polling waits; reset to false on each
	 * start.
	 */
	volatile boolean eventReceivingStopFlag =false;
	
	/**
	 * The flag is only seen at the worker's next check; the stop command and disconnect are sent
	 * even when no worker is running.
	 */
	public void eventReceivingStop(){
		if(eventThreadStatus){
			eventReceivingStopFlag = true;
		}
		ClientSocket.sendCommandStopEvent();
		ClientSocket.disconnectEventServer();
	}
	
	public void eventReceivingStart(){
		if(!eventThreadStatus){
			eventReceivingStopFlag = false ;
			Thread thr= new Thread(null, new ServiceWorker(), "BackgroundService");	
			// Set here as well as in run, so a second start before run cannot start a second worker.
			eventThreadStatus = true;
			thr.start();		
		}
	}

	public static boolean eventThreadStatus(){
		return eventThreadStatus;
	}

	private NotificationManager notificationMgr ;
	
    @Override
    public void onCreate() {
	    super.onCreate();  
	    notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		    
    }

    @Override
    public void onDestroy() {
        super.onDestroy();  
    }
    
    @Override
    public void onStart(Intent intent, int startid){
    	super.onStart(intent, startid);   	    	    	   	
    }
    
    /**
     * Posts only below SDK level M; on later levels the notification is built but not shown. The
     * fixed id makes each message replace the previous one.
     */
    private void displayNotificationMessage(String message){
		Notification notification = new Notification(
				R.drawable.le_icon, message,System.currentTimeMillis());
						
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
			    new Intent(this, LeopardBoxActivity.class), 0);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { 

			notificationMgr.notify(R.id.event_notification_id, notification); 
		}
    }
    
		
	/**
	 * Waits five seconds, posts the start message, connects and sends the start command. When LBS
	 * mode is on in both the app and the preferences, it also sends the LBS setup command and then
	 * the setup record. It then reads fixed-size command headers until the stop flag is set, a
	 * triggered event is handled, or an exception occurs.
	 */
	class ServiceWorker implements Runnable{		
		
		public void run(){
    	    eventThreadStatus = true;

    	    Log.i("TAG", "SEND Start Connection");
    	    
    	    String startMessage = getResources().getString(R.string.AlertEmergencyStart);

    	    try{
    	    	Thread.sleep(5000);

				displayNotificationMessage(startMessage);	
				lbsDataInfo = new LbsDataInfo();

				if(ClientSocket.connectEventServer(getApplication())){					
					ClientSocket.sendCommandStartEvent();

					MyApp myApp = (MyApp)getApplication().getApplicationContext();

					if(myApp.getLbsMode() && LbsPreferenceInfo.lbs_enable){
						ClientSocket.sendCommandSetLbsSetup();		    
						LbsSetupInfo lbs = new LbsSetupInfo();
						LbsPreferenceInfo.getPrefs(lbs);
						lbs.sendDataBy(ClientSocket.socketOutputEvent);
					}

					while(!eventReceivingStopFlag){
						CommandInfo cmdInfo = new CommandInfo();

						Log.i("TAG", "Event Loop Start");    	    		
						// Polls once a second until a whole header is buffered; if the stop flag
						// breaks the wait, the read below still runs.
						while(ClientSocket.socketInputEvent.available()<cmdInfo.getSizeOfSelf()){    	    			
							if(eventReceivingStopFlag)break;
							Thread.sleep(1000);    	    			
						}
						cmdInfo.readDataBy(ClientSocket.socketInputEvent);
						Log.i("org.dallarel.leopardboxnew", "Event Server Comming");    	    			  	    		    	    		    

						// Alive packets have no body and are only logged; other unhandled codes
						// are skipped without reading a body.
						if(cmdInfo.cmd==CMD_TYPE.CMD_NET_GSENSOR_EVENT_ALIVE){
							Log.i("org.dallarel.leopardboxnew", "Event Server Alived!");
						}else if(cmdInfo.cmd==CMD_TYPE.CMD_NET_GSENSOR_EVENT_TRIGGERED){
							Log.i("org.dallarel.leopardboxnew", "Event Server Gsensor Emergency Event Started!");								
							RemoteEventInfo event = new RemoteEventInfo();
							while(ClientSocket.socketInputEvent.available()<event.getSizeOfSelf()){
								if(eventReceivingStopFlag)break;
								Thread.sleep(1);
							}					
							event.readDataBy(ClientSocket.socketInputEvent);    	    				

							// The image of jpg_size bytes follows the record and overwrites
							// event_image.jpg under the Mobi-I folder of external storage. If the
							// file cannot be opened, break leaves the command loop without
							// consuming the image bytes.
							if(event.attachedJPG==1){
								String sdPath= Environment.getExternalStorageDirectory().getAbsolutePath();
								sdPath =  sdPath + "/" + "Mobi-I";
								String sdFileName = sdPath+"/event_image.jpg";
								Log.i("org.dallarel.leopardboxnew", " sdFileName "+sdFileName);
								FileOutputStream sdFile = null;
								try{
									sdFile = new FileOutputStream(sdFileName);
								}catch(Exception e){									
									Log.i("org.dallarel.leopardboxnew"," File I/O Exception");
									break;
								}
								try{
									while(!eventReceivingStopFlag && ClientSocket.socketInputEvent.available()<event.jpg_size) Thread.sleep(1);            	    				
									byte []buf = new byte[event.jpg_size];            	    				
									ClientSocket.socketInputEvent.readFully(buf,0,event.jpg_size);            	    				
									sdFile.write(buf, 0, buf.length);
									sdFile.flush();
								}finally{
									sdFile.close();
								}
								Log.i("org.dallarel.leopardboxnew"," JPG File Save OK>>>>");    	    				
							}

							// Decodes the bytes with the platform default charset; NEW_TASK is
							// required because the activity starts from a service context.
							String event_data = new String(event.event_data);
							Intent emergencyCalling = new Intent(BackgroundService.this, EventCallingActivity.class);
							emergencyCalling.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle emergencyCallingBundle = new Bundle();
							emergencyCallingBundle.putString("event_data", event_data);
							if(event.attachedJPG == 1){
								emergencyCallingBundle.putString("jpg_attached", "TRUE");
							}else{
								emergencyCallingBundle.putString("jpg_attached", "FALSE");
							}

							emergencyCalling.putExtras(emergencyCallingBundle); 
							startActivity(emergencyCalling);
							// Ends the command loop after the first triggered event, so the worker
							// finishes and stops the service.
							break;						
						}else if(cmdInfo.cmd == CMD_TYPE.CMD_NET_LBS_DATA_SEND){								
							// Same wait, read and image save as a triggered event, but into the
							// shared lbsDataInfo, and the loop continues afterwards.
							while(ClientSocket.socketInputEvent.available()<lbsDataInfo.getSizeOfSelf()){    	    			
								if(eventReceivingStopFlag)break;
								Thread.sleep(1);
							}			
							lbsDataInfo.readDataBy(ClientSocket.socketInputEvent);    	    				

							if(lbsDataInfo.attachedJPG==1){
								String sdPath= Environment.getExternalStorageDirectory().getAbsolutePath();
								sdPath =  sdPath + "/" + "Mobi-I";
								String sdFileName = sdPath+"/event_image.jpg";
								Log.i("org.dallarel.leopardboxnew", " sdFileName "+sdFileName);
								FileOutputStream sdFile = null;
								try{
									sdFile = new FileOutputStream(sdFileName);
								}catch(Exception e){									
									Log.i("org.dallarel.leopardboxnew"," File I/O Exception");
									break;
								}
								try{
									while(!eventReceivingStopFlag && ClientSocket.socketInputEvent.available()<lbsDataInfo.jpg_size) Thread.sleep(1);            	    				
									byte []buf = new byte[lbsDataInfo.jpg_size];            	    				
									ClientSocket.socketInputEvent.readFully(buf,0,lbsDataInfo.jpg_size);            	    				
									sdFile.write(buf, 0, buf.length);
									sdFile.flush();
								}finally{
									sdFile.close();
								}
								Log.i("org.dallarel.leopardboxnew"," JPG File Save OK>>>>");    	    				
							}

						}
					}

				}
			}catch(Exception e){
				// Any exception from connecting, reading, sleeping or writing the file ends the
				// loop and is only logged.
				Log.i("org.dallarel.leopardboxnew", "Event receiving ended: " + e);
			}
    	    // Cleared so a later eventReceivingStart can launch a new worker.
    	    eventThreadStatus = false;

    	    stopSelf();
    	    String stopMessage = getResources().getString(R.string.AlertEmergencyStop);

			displayNotificationMessage(stopMessage);			
					
	    }
	}
    
	
}
