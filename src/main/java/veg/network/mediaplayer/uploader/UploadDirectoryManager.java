/*
 * Manages the directory that uploaded files are stored in and describes it for the web interface.
 * The constructors fix the directory, creating its last path level when missing, and throw an
 * Error when they can't. Listings come out as plain names or as JSON with sizes and storage
 * totals. addFile moves or copies a finished temp file in under the client's name, then notifies
 * the media scanner and MainActivity; playback through the SDK MediaPlayer follows only when
 * PLAY_FILE is set. The context is static and must be set through setContext before toJSON or
 * addFile run.
 */
package veg.network.mediaplayer.uploader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.library.R;

class UploadDirectoryManager implements MediaPlayer.MediaPlayerCallback {
	
	
	static Context context;
	/**
	 * Static, so the path constructor changes it for every later instance, including one built
	 * with the no-argument constructor.
	 */
	public static String UploadDirName = "/sdcard/UploadDir/";
	final String LOG_TAG = "ServiceUploadDirLog"; 

	public File directory;
	private Uri last_rec_uri = null;
	MediaPlayer mPlayer = null;
	
	public UploadDirectoryManager() {
		directory = new File(UploadDirName);
		// mkdir creates only the last level, so the parent directory must already exist.
		if(!directory.exists()) {
			if(!directory.mkdir()) {
				throw new Error("Unable to create upload dir at "+UploadDirName);
			}
		}
	}

	public UploadDirectoryManager(String uploadDirPath) {
		if( uploadDirPath == null || uploadDirPath.isEmpty()) {
			throw new Error("Bad upload directory path.");
		} else {
			UploadDirName = uploadDirPath;
			directory = new File(UploadDirName);
			if(!directory.exists()) {
				if(!directory.mkdir()) {
					throw new Error("Unable to create upload dir at "+Environment.getDataDirectory() + UploadDirName);
				}
			}
		}
	}

	public ArrayList<String> listFiles() {
		ArrayList<String> list = new ArrayList<String>();
		// Includes every entry, dot-names and subfolders too, unlike toJSON.
		for( File file : directory.listFiles()) {
			list.add(file.getName());
		}
		return list;
	}
	
	public JSONObject toJSON() {
		JSONObject retObj = new JSONObject();
		JSONArray jsonFilesArray = new JSONArray(); 
		for( File file : directory.listFiles()) {
			JSONObject jsonObject = new JSONObject();
			// Names starting with "." are left out; time is converted from milliseconds to
			// seconds, e.g. 12345 ms gives 12.
			if( !file.getName().startsWith(".") ) {
				try {
					jsonObject.put("name", file.getName());
					jsonObject.put("type", file.isDirectory() ? "folder" : "file");
					jsonObject.put("time", file.lastModified() / 1000);
					jsonObject.put("size", file.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonFilesArray.put(jsonObject);
			}
		}
		
		try {
			retObj.put("files", jsonFilesArray);
			JSONObject jsonObject = new JSONObject();
			// Both figures are bytes of the volume holding the directory.
			jsonObject.put("total", directory.getTotalSpace());
			jsonObject.put("free", directory.getFreeSpace());
			retObj.put("storage", jsonObject);
			retObj.put("pro", MainActivity.isProVersion(context));
				retObj.put("app_name", MainActivity.isProVersion(context)?context.getString(R.string.app_name_pro):context.getString(R.string.app_name));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return retObj;
	}

	private void copyFile(File sourceFile, File destFile) throws Exception {
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);
		 
		byte[] buf = new byte[1024];
		int len;
		// Copies 1 KB at a time until read reports the end of the stream.
		while ((len = in.read(buf )) > 0) {
		   out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	public void setContext(Context mcontext) {
		context = mcontext;
	}
	
	public boolean addFile( File file, String filename ) {
		boolean ret = true;
		
		File frf = new File( directory, filename);
		try {
			// Deleting and recreating the target first replaces any earlier file of the same name.
			frf.delete();
			frf.createNewFile();
			
			// A file on another volume can't be renamed into the folder: its bytes are copied.
			if (!file.renameTo(frf))
				copyFile(file, frf);
			
			Intent msIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(frf));
			context.sendBroadcast(msIntent);

			if(MainActivity.sMainActivity != null) {
				MainActivity.sMainActivity.StopRecordUpdateDB(frf.getAbsolutePath());
				MainActivity.sMainActivity.onScanRefreshFinished(0);
			}

		} catch (Exception e) {
			// On any failure the target is removed and false makes the server answer with an
			// internal error.
			ret = false;
			frf.delete();
			e.printStackTrace();
		}

		// Playback runs even after a failed store; playStop closes any earlier player first, so
		// only one stays open.
		if( PLAY_FILE ) {
			playStop();
			playFile(frf);
		}
		
		return ret;
	}
	
	/**
	 * Playback after an upload happens only while this is true.
	 */
	boolean PLAY_FILE = false;
	public void playFile(File frf) {
		if(frf.exists()) {
			mPlayer = new MediaPlayer(context, false);
			mPlayer.getConfig().setConnectionUrl(frf.getAbsolutePath());
			mPlayer.getConfig().setDataReceiveTimeout(1000);
			mPlayer.Open(mPlayer.getConfig(), this);
			mPlayer.Play();
			mPlayer.setFFRate(3000);
		}
	}

	public void playStop() {
		if( mPlayer != null ) {
			mPlayer.Close();
		}
		mPlayer = null;
	}
	/**
	 * Returns null instead of a File when no entry of that name exists, which the server turns
	 * into a 404.
	 */
	public File getFile(String fileName) {
		File file = new File(directory, fileName);
		if( !file.exists() ) {
			file = null;
		}
		return file;
	}

	public String getDirectoryPath() {
		return directory.getAbsolutePath();
	}

	@Override
	public int OnReceiveData(ByteBuffer data, int nSize, long videoStamp) {
		return 0;
	}

	@Override
	public int Status(int arg) {
		return 0;
	}
}
