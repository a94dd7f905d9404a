/*
 * Main menu screen for a companion app that talks to a device over the phone's Wi-Fi access point.
 * onCreate loads the shared preference holders, chooses a layout by model name, sizes it for the
 * display and wires the menu buttons. onResume, once system-settings write access is granted, runs
 * runAPThread: it turns the access point on through a background task or, if it is already on,
 * starts the event service. The event service is started, bound and stopped through static fields
 * shared by all instances. Leaving via the back dialog stops that service and turns the access
 * point off, restoring client Wi-Fi if it was on before.
 */
package org.dallarel.leopardboxnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The menu screen; the static fields below outlive any one instance, so a recreated activity still
 * sees the same service, binding and flags.
 */
public class LeopardBoxActivity extends Activity {

    /**
     * Set only by mConnection.onServiceConnected; StopEmergency calls into it even when not bound,
     * so it relies on an earlier connection having set it.
     */
    static BackgroundService mService = null;
    /**
     * True between onServiceConnected and the matching unbind; guards every unbindService call so
     * the same connection is not unbound twice.
     */
    static boolean mBound = false;
    /**
     * The component returned by startService; StopEmergency and LeopardBoxClose put it back on the
     * intent so stopService targets the service that was started.
     */
    static ComponentName mServiceName;
    /**
     * The last intent used to start the event service, reused by the stop and restart paths.
     */
    static Intent intent =null;
    public static final String saveFolderName = "Mobi-I";
	public static final int jpgResizeFileCountLimit = 50;
    /**
     * Checked and cleared by onResume: when set, the next resume restarts (Start) or stops (Stop)
     * the event service, for any model except the excluded one.
     */
    static boolean requestEmergencyStart = false;
    static boolean requestEmergencyStop = false;
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Handles the answer to makeRequest; only a granted storage permission opens the file browser,
     * and a denial just logs and leaves the menu as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    Log.i("org.dallarel.leopardboxnew", "Permission has been granted by user");
                    Intent myIntent = new Intent(getApplicationContext(), FileViewActivity.class);
                    LeopardBoxActivity.this.startActivity(myIntent);
                } else {
                    Log.i("org.dallarel.leopardboxnew", "Permission has been denied by user");
                }
                return;
            }
        }
    }


    /**
     * The hidden access-point state codes are read at run time; getWifiAPState raises this base to
     * 10 when the platform reports codes of 10 or more, and recomputes the five fields below from
     * it.
     */
    private static int wifiApStateBase = 0;
    private static int WIFI_AP_STATE_UNKNOWN = -1;
    private static int WIFI_AP_STATE_DISABLING = wifiApStateBase + 0;
    private static int WIFI_AP_STATE_DISABLED = wifiApStateBase + 1;
    private static int WIFI_AP_STATE_ENABLING = wifiApStateBase + 2;
    private static int WIFI_AP_STATE_ENABLED = wifiApStateBase + 3;
    private static int WIFI_AP_STATE_FAILED = wifiApStateBase + 4;

    /**
     * Client Wi-Fi state saved before the access point is turned on; LeopardBoxClose compares it
     * to WIFI_STATE_ENABLED to decide whether to switch client Wi-Fi back on.
     */
    static int systemWifiStatus = 0;
    /**
     * Screen size class set in onCreate: 0 for at most 480 wide and 800 high, 1 for wider up to
     * 1079, 2 for 1080 and up.
     */
    public static int displayMode = 0;
    private WifiManager wifi;
    private final String[] WIFI_STATE_TEXTSTATE = new String[]{
            "DISABLING", "DISABLED", "ENABLING", "ENABLED", "FAILED"
    };
    /**
     * False while a SetWifiAPTask is switching the access point; LeopardBoxClose does nothing
     * during that window so a second exit cannot start a competing task.
     */
    boolean isWifiControlFinished = true;
    /**
     * Set when the user confirms exit, so the Wi-Fi task's onPostExecute finishes the activity
     * after the access point is off.
     */
    boolean isOnExit = false;
    boolean permissionWriteSetting = false;

    /**
     * Runs only outside debug mode and when the stored IP address equals the fixed value compared
     * here. Access point off: save the client Wi-Fi state and start a task that turns it on; that
     * task's completion then starts the event service. Access point already on: start the event
     * service directly if it is not running, the model is not excluded and a first call number is
     * set.
     */
    public void runAPThread (){
        final MyApp myApp = ((MyApp) getApplicationContext());
        if(!myApp.getDebugMode() && PreferenceInfo.ip_address.contentEquals("192.168.43.4")) {
            wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // getWifiAPState is called before each comparison, so the state fields already reflect
            // the current base when compared.
            boolean wifiApIsOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
            if (!wifiApIsOn) {
                // Saved only before the access point is started: once it is on, client Wi-Fi is off.
                systemWifiStatus = wifi.getWifiState();
                // Turn the access point on; the second argument only matters when turning it off,
                // so false here.
                new SetWifiAPTask(true, false).execute();
            } else {
                if(myApp.getModelName() != "REARVIEW" && !BackgroundService.eventThreadStatus() && !CallPreferenceInfo.phoneNo1Preference.isEmpty()) {
                    StartEmergency();
                }
            }
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult under REQUEST_WRITE_STORAGE.
     */
    protected void makeRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    /**
     * The static preference holders get the context before their getPrefs calls, and
     * PreferenceInfo's IP address is loaded before runAPThread (called from onResume, which
     * follows onCreate) compares it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApp myApp = ((MyApp) getApplicationContext());
        PreferenceInfo.context = getBaseContext();
        CallPreferenceInfo.context = getBaseContext();
        CallPreferenceInfo.getPrefs();
        CallPreferenceInfo.printPrefs();
        LbsPreferenceInfo.context = getBaseContext();
        LbsPreferenceInfo.getPrefs();

        // permitAll lifts StrictMode thread checks, so the preference and network helpers called
        // on the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if(PreferenceInfo.context != null)
            PreferenceInfo.getIpAddress();

        if(myApp.getModelName() == "MOBI") {
            SharedPreferences ModelPref = getSharedPreferences("ModelPref", MODE_PRIVATE);
            // Saved model number chooses the live channel count: 0 gives 2, 1 or 2 give 1, any
            // other value leaves the count as MyApp already has it.
            int select = ModelPref.getInt("ModelNumber", 0);
            if (select == 0)
                myApp.setLiveChannelCount(2);
            else if (select == 1)
                myApp.setLiveChannelCount(1);
            else if (select == 2)
                myApp.setLiveChannelCount(1);

            //Write Permission Check For WifiControl
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // On API 23 and up, changing the access point needs system-settings write access.
                // Without it the system settings screen opens instead of the splash; onResume
                // checks again on return and only then runs runAPThread.
                if (Settings.System.canWrite(this)){
                    Log.i("LEOPARD","Can Write Called");
                    Intent intent = new Intent(this,SplashActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.i("LEOPARD","Start WriteSetting Permission Activity");
                    startActivity(intent);
                }
            } else {
                // Below API 23 write access comes with install, so the splash opens directly;
                // onResume never calls runAPThread on these versions.
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
        } else if(myApp.getModelName() == "LEOPARD") {
            Intent intent = new Intent(this,SplashActivity.class);
            startActivity(intent);
        } else if(myApp.getModelName() == "UB1") {
            Intent intent = new Intent(this,SplashActivity.class);
            startActivity(intent);
        }

        if(myApp.getModelName() == "MOBI")          //MOBI
            setContentView(R.layout.main);
        else if(myApp.getModelName() == "REARVIEW") //MONGOOSE
            setContentView(R.layout.mongoose_main);
        else if(myApp.getModelName() == "LEOPARD")  //LEOPARD branch
            setContentView(R.layout.mainwithoutbg);
        else if(myApp.getModelName() == "UB1")  //UB1 branch
            setContentView(R.layout.mainwithoutbg);
        else
            setContentView(R.layout.main);

        Display display = getWindowManager().getDefaultDisplay();
        // Creates the save folder under external storage; mkdir makes only this last level and its
        // result is not checked.
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        sdPath = sdPath + "/" + saveFolderName;
        Log.i("org.dallarel.leopardboxnew","Path " + sdPath);
        File dir = new File(sdPath);
        if (!dir.exists()) dir.mkdir();

        int height = display.getHeight();
        int width = display.getWidth();

        // Example: a 720 by 1280 display fails the first test and is under 1080 wide, so
        // displayMode becomes 1; 1080 by 1920 gives 2.
        if (height <= 800 && width <= 480) {
            displayMode = 0;
        } else {
            if(width<1080)
                displayMode=1;
            else
                displayMode=2;
        }
        //Button Layout Resize for 480X800
        if(displayMode == 0 && myApp.getModelName() != "REARVIEW"){
        	// For the smallest display class, shrink three spacer views (5, 30 and 14 pixels) so
        	// the buttons fit; the excluded model's layout is left out of this.
        	TextView dummyVertical1 = (TextView) findViewById(R.id.dummy_vertical1);
        	LinearLayout.LayoutParams dummyLayout1 = (LinearLayout.LayoutParams) dummyVertical1.getLayoutParams();
        	dummyLayout1.height = 5;
        	dummyVertical1.setLayoutParams(dummyLayout1);
        	TextView dummyVertical2 = (TextView) findViewById(R.id.dummy_vertical2);
        	LinearLayout.LayoutParams dummyLayout2 = (LinearLayout.LayoutParams) dummyVertical2.getLayoutParams();
        	dummyLayout2.height = 30;
        	dummyVertical2.setLayoutParams(dummyLayout2);
        	TextView dummyVertical3 = (TextView) findViewById(R.id.dummy_vertical3);
        	LinearLayout.LayoutParams dummyLayout3 = (LinearLayout.LayoutParams) dummyVertical3.getLayoutParams();
        	dummyLayout3.height = 14;
        	dummyVertical3.setLayoutParams(dummyLayout3);        	
        }

        //Setup LIVE Button View Control
        Button liveBtn = (Button) findViewById(R.id.liveBtn);
        // The live view is opened for every model, with no permission check.
        liveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(getApplicationContext(), LiveActivity.class);
                startActivity(myIntent);
            }
        });

        //Setup PLAY Button View Control
        if(myApp.getModelName() != "REARVIEW") {
            Button playBtn = (Button) findViewById(R.id.playBtn);
            playBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // From API 23 storage access must be granted at run time before the file
                    // browser, which reads the save folder, is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permission = ContextCompat.checkSelfPermission(LeopardBoxActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            Log.i("org.dallarel.leopardboxnew", "Permission to record denied");

                            // True after an earlier denial: explain first in a dialog, and request
                            // only when the user taps OK.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(LeopardBoxActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(LeopardBoxActivity.this);
                                builder.setMessage("Permission to access the SD-CARD is required for this app to Download PDF.")
                                        .setTitle("Permission required");

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.i("org.dallarel.leopardboxnew", "Clicked");
                                        makeRequest();
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                // No explanation needed; request the permission
                                makeRequest();
                            }
                        } else {
                            Intent myIntent = new Intent(getApplicationContext(), FileViewActivity.class);
                            startActivity(myIntent);
                        }
                    } else {
                        // Below API 23 the manifest permission is already granted, so the browser
                        // opens directly.
                        Intent myIntent = new Intent(getApplicationContext(), FileViewActivity.class);
                        startActivity(myIntent);
                    }
                }
            });

            //Setup SETUP Button View Control
            Button setupBtn = (Button) findViewById(R.id.setupBtn);
            setupBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent myIntent = new Intent(getApplicationContext(), LbPreferenceActivity.class);
                    startActivity(myIntent);
                }
            });

            //Setup EVENT Button View Control
            Button eventBtn = (Button) findViewById(R.id.eventBtn);
            eventBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent myIntent = new Intent(getApplicationContext(), EventPreferenceActivity.class);
                    startActivity(myIntent);
                }
            });

            //Setup INFO Button View Control
            Button infoBtn = (Button) findViewById(R.id.infoBtn);
            infoBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);
                    startActivity(myIntent);
                }
            });

            if (myApp.getModelName() == "MOBI") {
                if (myApp.getLbsMode()) {
                    //Setup LBS INFO Button View Control
                    Button lbsBtn = (Button) findViewById(R.id.lbsBtn);
                    lbsBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent myIntent = new Intent(getApplicationContext(), LbsInfoActivity.class);
                            startActivity(myIntent);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so the layout of the
                    // other buttons does not shift.
                    Button lbsBtn = (Button) findViewById(R.id.lbsBtn);
                    lbsBtn.setVisibility(View.INVISIBLE);
                }
            }
        }

        //Get Phone Number
        if (myApp.getLbsMode()) {
            TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
            //gets the current TelephonyManager
            // A SIM may not give its number, and the number then stays as it was.
            String lineNumber = telephonyManager.getLine1Number();
            // Dashes are removed and the +82 country prefix becomes a leading 0, giving the local
            // form of the number.
            if (lineNumber != null)
                myApp.setPhoneNumber(lineNumber.replace("-", "").replace("+82", "0"));
            Log.i("PHONE", myApp.getPhoneNumber());
        }
    }

    @Override
    protected void onDestroy() {
        // The binding belongs to this instance; a running service is still stopped by
        // StopEmergency through mService.
        if (mBound == true) {
            unbindService(mConnection);
            Log.i("org", "Try unBinding");
            mBound = false;
        }
        super.onDestroy();
    }

    /**
     * startService keeps the service running after the activity unbinds; bindService then delivers
     * the binder to mConnection, which starts event receiving once connected.
     */
    public void StartEmergency() { // Event Service Create !
        intent = new Intent(this, BackgroundService.class);
        mServiceName = startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * An already bound service is unbound and stopped before a fresh one is started and bound; if
     * not bound, startService reaches whatever instance is running.
     */
    public void RestartEmergency() { // Event Service Restart !
        if(mBound) {
            unbindService(mConnection);
            Log.i("org", "Try unBinding");
            stopService(intent);
            mBound = false;
        }

        intent = new Intent(this, BackgroundService.class);
        mServiceName = startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Event receiving is stopped through mService first, then the binding is released if held,
     * then the service started with mServiceName is stopped.
     */
    public void StopEmergency() { // Event Service Close !
        if(mBound) {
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

    /**
     * Static, so every instance binds and unbinds with the same connection object and the shared
     * fields stay consistent.
     */
    public static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for a binder from BackgroundService in this process; event
            // receiving starts as soon as the binding exists.
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.eventReceivingStart(); //Event Service Start !
        }

        // Called when the service's process is lost while still bound; the binding flag is cleared
        // and the last known service is asked to stop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Service End
            mBound = false;
            Log.i("org", "unBinding");
            mService.stopSelf();
        }
    };

    /**
     * Back asks for confirmation; only the exit button reaches LeopardBoxClose, and cancel leaves
     * everything running.
     */
    @Override
    public void onBackPressed() {
        String closeAppText = getResources().getString(R.string.AlertCloseApp);
        String exitText = getResources().getString(R.string.AlertExit);
        String cancelText = getResources().getString(R.string.AlertCancel);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(closeAppText);
        alert.setPositiveButton(exitText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LeopardBoxClose();
            }
        });
        alert.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Ignored while a Wi-Fi task runs. Otherwise stops the event service or just its binding,
     * drops the event server connection, then turns the access point off in the background (the
     * task finishes the activity) or, if it is already off, finishes through the default back
     * action.
     */
    private void LeopardBoxClose() {
        final MyApp myApp = ((MyApp) getApplicationContext());
        if(isWifiControlFinished) {
            isOnExit = true;
            if(myApp.getModelName() != "REARVIEW") {
                // A running event thread needs the full StopEmergency; otherwise only an existing
                // binding and its service are cleaned up.
                if (BackgroundService.eventThreadStatus()) {
                    StopEmergency();
                } else {
                    if (mBound) {
                        unbindService(mConnection);
                        Log.i("org", "Try unBinding");
                        intent.setComponent(mServiceName);
                        stopService(intent);
                        mBound = false;
                    }
                }
                if (ClientSocket.isEventConnected) {
                    Log.i("org", "Disconnect Event Server connection");
                    ClientSocket.disconnectEventServer();
                }
            }
            boolean wifiApIsOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
            if (wifiApIsOn) {
                // Cleared here, before the task starts, so a second exit tapped before
                // doInBackground runs is ignored too.
                isWifiControlFinished =  false;
                // Client Wi-Fi is switched back on only if it was enabled when runAPThread first
                // turned the access point on.
                if (systemWifiStatus == WifiManager.WIFI_STATE_ENABLED) {
                    new SetWifiAPTask(false, true).execute();
                } else {
                    new SetWifiAPTask(false, false).execute();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The access point check runs before the pending restart or stop requests, and each request
     * flag is cleared after use so it acts once.
     */
    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (Settings.System.canWrite(this)){
                Log.i("LEOPARD","Can Write Called");
                runAPThread();
            }
        }

        final MyApp myApp = ((MyApp) getApplicationContext());
        if(myApp.getModelName() != "REARVIEW") {
            if (requestEmergencyStart) {
                RestartEmergency();
                requestEmergencyStart = false;
            }

            if (requestEmergencyStop) {
                StopEmergency();
                requestEmergencyStop = false;
            }
        }
        super.onResume();
    }

    /**
     * Blocks for several seconds, so it is only called from SetWifiAPTask.doInBackground. Returns
     * the state read right after the hidden call, before any waiting, or WIFI_AP_STATE_UNKNOWN if
     * reflection fails.
     */
    private int setWifiApEnabled(boolean enabled, boolean wifiEnabled) {
        Log.d("WifiAP", "*** setWifiApEnabled CALLED **** " + enabled);

        // Client Wi-Fi is switched off and given 1.5 seconds before the access point is enabled.
        if (enabled && wifi.getConnectionInfo() != null) {
            // disable WiFi in any case
            wifi.setWifiEnabled(false);
            try {
                Thread.sleep(1500);
            } catch (Exception e) {

            }
        }
        int state = WIFI_AP_STATE_UNKNOWN;
        try {
            wifi.setWifiEnabled(false);
            // setWifiApEnabled and getWifiApState are not public WifiManager methods, so they are
            // looked up by name; any lookup or call failure is logged and leaves state at UNKNOWN.
            Method setWifiApEnabledMethod = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null WifiConfiguration is passed as the first argument; only the enable flag
            // changes.
            setWifiApEnabledMethod.invoke(wifi, null, enabled);
            Method getWifiApStateMethod = wifi.getClass().getMethod("getWifiApState");
            state = (Integer) getWifiApStateMethod.invoke(wifi);
        } catch (Exception e) {
            Log.e("wifi", "Access point call failed", e);
        }

        if(!enabled) { // Wifi Disable
            int loopMax = 10;
            // Polls every 500 ms, at most 10 times (about 5 seconds), until the state leaves
            // disabling, enabled or failed; a timeout continues anyway.
            while (loopMax > 0
                    && (getWifiAPState() == WIFI_AP_STATE_DISABLING
                    || getWifiAPState() == WIFI_AP_STATE_ENABLED
                    || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
                try {
                    Thread.sleep(500);
                    loopMax--;
                } catch (Exception e) {

                }
            }
            // A fixed 3-second pause after the poll before client Wi-Fi is switched back on.
            try {
                Thread.sleep (3000);
            } catch (InterruptedException e) {
                e.printStackTrace ();
            }
            if (wifiEnabled) {
                wifi.setWifiEnabled(true);
            }
        } else if (enabled) { // Wifi Enable
            // Same bounded 500 ms poll, waiting to leave enabling, disabled or failed. With the
            // 1.5-second pre-wait and the 5-second pause below, enabling can take about 11.5
            // seconds.
            int loopMax = 10;
            while (loopMax > 0
                    && (getWifiAPState() == WIFI_AP_STATE_ENABLING
                    || getWifiAPState() == WIFI_AP_STATE_DISABLED
                    || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
                try {
                    Thread.sleep(500);
                    loopMax--;
                } catch (Exception e) {

                }
            }
            try {
                Thread.sleep (5000);
            } catch (InterruptedException e) {
                e.printStackTrace ();
            }
        }
        return state;
    }

    /**
     * Reads the hidden state code by reflection and rebuilds the five state fields from the base.
     * Example: a code of 13 raises the base to 10, so ENABLED becomes 13 and the log shows index
     * 3, ENABLED. The base never returns to 0 once raised.
     */
    private int getWifiAPState() {
        int state = WIFI_AP_STATE_UNKNOWN;
        try {
            Method getWifiApStateMethod = wifi.getClass().getMethod("getWifiApState");
            state = (Integer) getWifiApStateMethod.invoke(wifi);
        } catch (Exception e) {

        }
        if (state >= 10) {
            wifiApStateBase = 10;
        }
        // The state fields are rebuilt on every read, so callers must call this method before
        // comparing against them. In `getWifiAPState() == WIFI_AP_STATE_ENABLED`, Java evaluates
        // the call first, so the base is already current.
        WIFI_AP_STATE_DISABLING = wifiApStateBase + 0;
        WIFI_AP_STATE_DISABLED = wifiApStateBase + 1;
        WIFI_AP_STATE_ENABLING = wifiApStateBase + 2;
        WIFI_AP_STATE_ENABLED = wifiApStateBase + 3;
        WIFI_AP_STATE_FAILED = wifiApStateBase + 4;
        // The code minus the base indexes WIFI_STATE_TEXTSTATE, whose order matches the five
        // offsets 0 to 4.
        Log.d("WifiAP", "getWifiAPState.state " + (state == WIFI_AP_STATE_UNKNOWN ? "UNKNOWN" : WIFI_STATE_TEXTSTATE[state - wifiApStateBase]));
        return state;
    }

    /**
     * Switches the access point off the main thread: mMode is the wanted state, mFinish whether to
     * switch client Wi-Fi back on after disabling. Uses the outer activity's wifi, flags and
     * service methods.
     */
    class SetWifiAPTask extends AsyncTask<Void, Void, Void> {
        boolean mMode;
        boolean mFinish;

        /**
         * Created in onPreExecute on the main thread and dismissed in onPostExecute; it is not
         * cancelable, so the user waits out the switch.
         */
        ProgressDialog d = null;

        public SetWifiAPTask(boolean mode, boolean finish) {
            mMode = mode;
            mFinish = finish;
        }

        @Override
        protected void onPreExecute() {
            d = new ProgressDialog(LeopardBoxActivity.this);
            d.setTitle("WIFI AP " + (mMode ? "ON" : "OFF") + "..");
            String text = getResources().getString(R.string.AlertWait);
            d.setMessage(text);
            d.show();

            d.setCancelable(false);
        }

        /**
         * The dismiss exception is swallowed because the dialog's window may already be gone if
         * the activity left the screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (d != null)
                    d.dismiss();
            } catch (IllegalArgumentException e) {
            }
            // Exit path: the activity finishes only after the access point is off.
            if(isOnExit) {
                finish();
            }
            // After turning it on, once the access point reports enabled, the event service starts
            // after a 1.5-second pause, unless already running or no first call number is set.
            if(getWifiAPState() == WIFI_AP_STATE_ENABLED && !BackgroundService.eventThreadStatus() && !CallPreferenceInfo.phoneNo1Preference.isEmpty()) { // WIFI AP IS ON & Event Thread is Not Running & phone number is set
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
                StartEmergency();
            }
        }

        /**
         * Clears the flag for the length of the blocking switch so LeopardBoxClose ignores exit
         * requests, then sets it again; the return value of setWifiApEnabled is not used.
         */
        @Override
        protected Void doInBackground(Void... params) {
            isWifiControlFinished = false;
            setWifiApEnabled(mMode, mFinish);
            isWifiControlFinished = true;

            return null;
        }
    }
}
