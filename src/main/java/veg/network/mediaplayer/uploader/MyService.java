/*
 * Runs the upload web server as an Android service and reports its state through broadcasts and
 * notifications. The first start command builds the server on the configured record path and
 * installs an upload callback that posts a notification opening MainActivity on the file. It then
 * launches a Runner thread that binds the first free port from 8080 upward and announces the URI.
 * Bound clients reach the service through MyBinder to call getUri and isAlive. onDestroy has the
 * Runner stop playback and the server, then withdraw the running notification.
 */
package veg.network.mediaplayer.uploader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.activity.UploaderActivity;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

public class MyService extends Service {
	final String LOG_TAG = "ServiceLog";
	
	/**
	 * NOTIFICATION_ID_BASE is a compile-time constant, so this forward reference still evaluates
	 * to 31337 + 2 = 31339.
	 */
	public static final int NOTIFICATION_FILE_UPLOADED_ID = MyService.NOTIFICATION_ID_BASE + 2; 
	protected static final int NOTIFICATION_ID_BASE = 31337; 
    public static final int NOTIFICATION_SERVICE_RUNNING_ID = NOTIFICATION_ID_BASE + 1;

    /**
     * Static and filled in onCreate, which Android runs before any onStartCommand, so the upload
     * callback and Runner find it set.
     */
    public static NotificationManager nm; 

	
	private final IBinder mBinder = new MyBinder();
	private Runner runner = null;
	private MyHTTPServer server = null;
	
	public MyService() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The runner guard makes repeated start commands reuse the running server instead of
		// building a second one.
		if (runner == null) {
			try {
				server = new MyHTTPServer(SharedSettings.getInstance(this).RecordPath);
			} catch (IOException e) {
				e.printStackTrace();
				// no server to run: the service ends instead of using one it does not have
				stopSelf();
				return START_NOT_STICKY;
			}
			server.setContext(this);
			server.setCallbackInterface(new EventCallbackInterface(){
				@SuppressLint("NewApi")
				@Override
				public void onFileUploaded(String fname) {
		        	Intent openIntent = new Intent(MyService.this, MainActivity.class).putExtra("file",fname).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	PendingIntent pi = PendingIntent.getActivity(MyService.this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					Notification.Builder builder = new Notification.Builder(MyService.this)
	                    	.setContentTitle(MainActivity.isProVersion(MyService.this)?getString(R.string.app_name_pro):getString(R.string.app_name))
	                    	.setContentText(String.format(getString(R.string.notify_uploaded_fmt), fname))
	                    	.setSmallIcon(R.drawable.fu_file_play)
	                    	.setNumber(0)
	                    	.setOngoing(false)
	                    	.setContentIntent(pi)
	                    	.setWhen(0)
								.setAutoCancel(true)
	                    	;

					Notification notification;
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
						notification = builder.build();
					} else {
						//noinspection deprecation
						notification = builder.getNotification(); // API 11+
					}

					nm.notify(NOTIFICATION_FILE_UPLOADED_ID, notification);
				}
			});
			server.setTempFileManagerFactory(new HTTPFileManagerFactory());
			runner = new Runner(startId, server);
			// Port probing and start-up run on a new thread so onStartCommand returns at once.
			new Thread(runner).start();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// A service that was only bound never started a runner.
		if (runner != null) runner.stop();
		super.onDestroy();
	}
	
	public String getUri() {
		// Null until the runner exists and the server has started; server is assigned before
		// runner, so a non-null runner means server is set.
		if( runner != null && server.isAlive()) { 
			return server.getHostUri();
		} else {
			return null;
		}
	}
	
	public boolean isAlive() {
		return (server != null) ? server.isAlive() : false;
	}
	
	class Runner implements Runnable {
		int startId;
		MyHTTPServer server;
		
		public Runner(int startId, MyHTTPServer server) {
			this.startId = startId;
			this.server = server;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Starts from the server's configured port and adds one after each IOException, e.g.
			// 8080 busy and 8081 free gives 8081. The loop has no upper limit and ends only once
			// start succeeds.
			int port = server.getPort();
			// Try successive ports until the server starts
			while(!server.isAlive()) {
				server.setPort(port);
				try {
					server.start();
				} catch (IOException e) {
					port++;
					continue;
				}
			}
			String link = server.getHostUri();
			Intent i = new Intent(UploaderActivity.BROADCAST_ACTION);
			// The announced URI is null when the device has no non-loopback IPv4 address.
			MyService.super.sendBroadcast( i.putExtra(UploaderActivity.PARAM_STATUS, UploaderActivity.SERVICE_STARTED).putExtra(UploaderActivity.PARAM_URI, link));

			Intent openIntent = new Intent(MyService.this, UploaderActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(MyService.this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(MyService.this)
						.setContentTitle( MainActivity.isProVersion(MyService.this)?getString(R.string.app_name_pro):getString(R.string.app_name) )
						.setContentText(getString(R.string.notify_uploader_text))
						.setSmallIcon( R.drawable.s_fuploader_small)
						.setNumber(0)
						.setOngoing(true)
						.setContentIntent(pi)
						.setWhen(0);

			Notification notification;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) notification = builder.build();
			else notification = builder.getNotification();

			// Ongoing, so it stays until stop cancels it by the same ID.
			nm.notify( NOTIFICATION_SERVICE_RUNNING_ID, notification);
		}
		
		void stop() {
			// Playback opened by the directory manager is closed before the server stops.
			if( MyHTTPServer.uploadDir != null ) MyHTTPServer.uploadDir.playStop();
			server.stop();
			
			Intent i = new Intent(UploaderActivity.BROADCAST_ACTION);
			i.putExtra(UploaderActivity.PARAM_STATUS, UploaderActivity.SERVICE_STOPPED);
			MyService.super.sendBroadcast(i);
			
			nm.cancel(NOTIFICATION_SERVICE_RUNNING_ID);
		}
	}
	
	public class MyBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	/**
	 * Implemented in onStartCommand to post a notification for each file an upload stores.
	 */
	interface EventCallbackInterface {
		public void onFileUploaded(String filename);
	}

}
