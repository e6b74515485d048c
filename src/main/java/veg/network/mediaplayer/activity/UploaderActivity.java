/*
 * Screen that starts and stops a background service over Wi-Fi and shows the connected network's
 * name and the address the service reports. onCreate picks the pro or free service class, puts the
 * DCIM-based files root into the service intent, registers a Wi-Fi state receiver and a receiver
 * for the service's broadcasts, and binds only if the service is already running. The start/stop
 * button goes through onClickServiceStart, and ChangeState then redraws the network label, button
 * icon and address. The address label is written from three places: service broadcasts, the
 * service connection and Wi-Fi changes. onDestroy undoes the registrations and the binding.
 */
package veg.network.mediaplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.uploader.MyService;
import veg.network.mediaplayer.uploader.MyServiceFree;
import veg.network.mediaplayer.uploader.MyServicePro;

public class UploaderActivity extends Activity {
	/**
	 * Action that the service's broadcasts must carry to reach bcastRecv; the PARAM_ names are the
	 * extra keys read there.
	 */
	public static final String BROADCAST_ACTION = "veg.network.mediaplayer.uploader";
	public static final String PARAM_STATUS = "status", PARAM_FILE = "file", PARAM_URI = "uri";
	public static final int SERVICE_STARTED = 256, SERVICE_STOPPED = 512;
	final String TAG = "UploaderActivityLog";
	WifiManager wifiManager;
	ConnectionChangeReceiver wifiWatcher;
	TextView logView = null, tv_address = null, tv_wifi = null;
	BroadcastReceiver bcastRecv = null;
	Intent serviceIntent = null;
	ImageButton Start_Stop_Button = null;
	/**
	 * Set in onServiceConnected; onServiceDisconnected clears only bound, so this keeps the last
	 * service reference.
	 */
	MyService myService = null;
	boolean bound = false;
	

	/**
	 * Builds DCIM/<recorder_path>, creating missing folders; "" is returned only when mkdirs fails
	 * and the path still is not a directory, so a folder made in between still counts as success.
	 */
	public String getRecordPath() {
        File mediaStorageDir = new File(
        		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
        		getString(R.string.recorder_path));
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
            	if (!mediaStorageDir.isDirectory())
            		return "";
            }
        }        
        return mediaStorageDir.getPath();
    }
	
	@SuppressLint("NewApi")
	void changeHomeUpIndicator() {
    	getActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploader);
		Start_Stop_Button = findViewById(R.id.UploaderButton);
		tv_address = findViewById(R.id.UploaderAddress);
		tv_wifi = findViewById(R.id.UploaderWifi);
		setTitle(getText(R.string.tab_name_wifitransfer));
		
		ActionBar actionBar = getActionBar();
		// setHomeAsUpIndicator needs API 18, so the call sits in a helper marked NewApi and runs
		// only from that level up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			changeHomeUpIndicator();
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Without a Wi-Fi manager, ChangeState shows the not-available texts and onCreate returns
		// before the service intent and both receivers exist.
		if (wifiManager == null) {
			ChangeState();
			return;
		}
		RegisterWifiWatcher();		
		ChangeState();
		// Must pick the same class as isServiceRunning, or the running check and the started
		// service would not match.
		serviceIntent = new Intent(this, MainActivity.isProVersion(this)? MyServicePro.class : MyServiceFree.class);
		serviceIntent.putExtra("files_root", getRecordPath());

		bcastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String newFileName = intent.getStringExtra(PARAM_FILE);
				String uri = intent.getStringExtra(PARAM_URI);
				int status = intent.getIntExtra(PARAM_STATUS, 0);
				switch (status) {
				}

				if (newFileName != null && !newFileName.isEmpty()) {
				}

				// Only a non-empty uri extra changes the screen, replacing the address label.
				if (uri != null && !uri.isEmpty())  {
					tv_address.setText(uri);
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
		registerReceiver(bcastRecv, intentFilter);
		// Flag 0 means binding never creates the service, so it is bound only when it already
		// runs.
		if (isServiceRunning()) {
    		bindService(serviceIntent, connection, 0);
    	}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without a wifi manager onCreate registered neither receiver.
		if (bcastRecv != null) unregisterReceiver(bcastRecv);
		if (wifiWatcher != null) unregisterReceiver(wifiWatcher);
		if (bound) unbindService(connection);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * All four Wi-Fi actions lead to the same refresh in ConnectionChangeReceiver; the receiver
	 * object is reused if it already exists.
	 */
	private void RegisterWifiWatcher() {
		if (wifiWatcher == null)
			wifiWatcher = new ConnectionChangeReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiWatcher, intentFilter);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action-bar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        	default:
        		result = super.onOptionsItemSelected(item);
        }
		return result;
	}


	/**
	 * Scans every running service, since a MAX_VALUE limit sets no cap, comparing class names with
	 * the pro or free class chosen for this install.
	 */
	private boolean isServiceRunning() {
		Class servClass = MainActivity.isProVersion(this)? MyServicePro.class : MyServiceFree.class;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (servClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	

	/**
	 * The dialog cannot be cancelled by back or outside touch, so only OK closes it; the message
	 * view exists only after show(), hence the black text colour is set afterwards.
	 */
	public static void showAlert(Activity activity, String message) {
	    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
	    dialog.setMessage(message);
	    dialog.setCancelable(false);
	    dialog.setNegativeButton("OK",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,
	                        int id) {
	                    dialog.cancel();
	                }
	            });
	    AlertDialog alert = dialog.show();
	    TextView messageText = alert.findViewById(android.R.id.message);
	    messageText.setTextColor(Color.BLACK);
	}

	private ServiceConnection connection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        MyService.MyBinder binder = (MyService.MyBinder) service;
	        myService = binder.getService();
	        bound = true;
	        // Already-alive status is only logged; the address label is filled either way.
	        if (myService.isAlive()) {
	        	Log.d(TAG, "HTTP Server already started!");
	        	Log.d(TAG, "HTTP Server uri: " + myService.getUri());
	        }
	    	tv_address.setText(myService.getUri());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        bound = false;
	    }
	};

	/**
	 * Toggles the service: when stopped, free installs first get an alert, but the start still
	 * goes ahead; the service starts only if the active network is Wi-Fi and connected or
	 * connecting, and otherwise nothing starts. When running, it is stopped instead.
	 */
	public void onClickServiceStart(View v) {
		if (!isServiceRunning()) {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!MainActivity.isProVersion(this)) {
				showAlert(this, String.format(getResources().getString(R.string.dialog_free_version_uploader), 
					getResources().getString(R.string.app_name)));
			}
			boolean isConnected = false;
			boolean isWiFi = false;

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isConnected = activeNetwork != null && 
					activeNetwork.isConnectedOrConnecting();
			if (isConnected) {
				isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			}
			
			if (isConnected && isWiFi) {
				startService(serviceIntent);				
				// Binding with flag 0 after startService attaches to the started service; the
				// bound flag prevents a second bind.
				if (!bound) bindService(serviceIntent, connection, 0);
			}
		} else {
			stopService(serviceIntent);
		}
		ChangeState();
	}
	
	/**
	 * When hosted inside a parent activity the OK result goes to the parent, otherwise to this
	 * activity, before closing.
	 */
	public void onClickGotoToFiles(View v) {
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, null);
		} else {
			getParent().setResult(Activity.RESULT_OK, null);
		}
		finish();
	}
	
	public void ChangeState() {
		if (wifiManager == null) {
			tv_wifi.setText(R.string.file_uploader_wifi_network_not_available1);
			tv_address.setText(R.string.file_uploader_service_not);
			return;
		}
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		// A network id of -1 means no Wi-Fi network is connected, so the SSID is shown only
		// otherwise.
		if (wInfo.getNetworkId() != -1) {
			tv_wifi.setText(wInfo.getSSID());
		} else {
			tv_wifi.setText(R.string.file_uploader_wifi_network_not_available);
		}
		if (isServiceRunning()) {
			Start_Stop_Button.setImageResource(R.drawable.fu_stop);
		} else {
			Start_Stop_Button.setImageResource(R.drawable.fu_start);
			// The address is reset only when stopped; when running it is left for the service to
			// fill.
			tv_address.setText(R.string.file_uploader_service_not);
		}		
		
	}
	
	/**
	 * Clears both labels and stops the service, but unlike onClickServiceStart does not call
	 * ChangeState.
	 */
	public void onClickServiceStop(View v) {
		tv_wifi.setText("");
		tv_address.setText("");
		if (serviceIntent != null) stopService(serviceIntent);
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same Wi-Fi check as ChangeState; on connect the address comes from the bound service
			// if there is one, on disconnect it is cleared.
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			if (wInfo.getNetworkId() != -1) {
				tv_wifi.setText(wInfo.getSSID());
				if (myService != null)
					tv_address.setText(myService.getUri());
			} else {
				tv_wifi.setText(R.string.file_uploader_wifi_network_not_available);
				tv_address.setText("");
			}			
		}
	}


}
