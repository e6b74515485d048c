package veg.network.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import veg.network.mediaplayer.library.R;

/**
 * The settings the screens read, loaded from the default SharedPreferences that the settings
 * screen writes. getInstance(Context) reloads them, so a change made there applies when the main
 * screen resumes. The defaults here are those of xml/preferences.
 */
public class SharedSettings {
	private static SharedSettings instance = null;

	private SharedPreferences prefs = null;

	public String RecordPath = "";
	/** Free space to keep while recording, in bytes; the preference holds megabytes. */
	public long RecordQuota = 100L * 1024 * 1024;
	public boolean RecordOn = false;
	public boolean RecordOnFiles = false;
	/** 0 no split, 1 split by time, 2 split by size. */
	public int RecordFlags = 0;
	public int RecordSplitTime = 600;
	public int RecordSplitSize = 100;

	public boolean showPreview = true;
	public boolean enablePreviewMove = true;
	public boolean showThumbnails = true;
	public int thumbnailThreadCount = 2;
	/** 1 groups the files by folder (a tree), 0 lists them flat. */
	public int fileslistGroupBy = 1;
	public boolean fileslistAddAudio = false;

	public int previewMinBottomMarginInDP = 8;
	public int previewRightMarginInDP = 8;
	public int previewCurBottomMarginInProcent = 0;
	/** 0 files, 1 streams, 2 records. */
	public int selectedTabNum = 0;

	public static synchronized SharedSettings getInstance() {
		if (instance == null)
			instance = new SharedSettings();
		return instance;
	}

	public static synchronized SharedSettings getInstance(Context context) {
		getInstance().load(context);
		return instance;
	}

	private void load(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		File records = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				context.getString(R.string.recorder_path));
		records.mkdirs();
		RecordPath = records.getPath();

		RecordQuota = getIntValueForKey("RecordQuota", 100) * 1024L * 1024L;
		RecordOn = prefs.getBoolean("RecordOn", false);
		RecordOnFiles = prefs.getBoolean("RecordOnFiles", false);
		RecordFlags = getIntValueForKey("RecordFlags", 0);
		RecordSplitTime = getIntValueForKey("RecordSplitByTime", 600);
		RecordSplitSize = getIntValueForKey("RecordSplitBySize", 100);

		showPreview = prefs.getBoolean("showPreview", true);
		enablePreviewMove = prefs.getBoolean("enablePreviewMove", true);
		showThumbnails = prefs.getBoolean("showThumbnails", true);
		thumbnailThreadCount = getIntValueForKey("thumbnailThreadCount", 2);
		fileslistGroupBy = prefs.getBoolean("fileslistGroupBy", true) ? 1 : 0;
		fileslistAddAudio = prefs.getBoolean("fileslistAddAudio", false);

		previewCurBottomMarginInProcent = prefs.getInt("previewCurBottomMarginInProcent", 0);
		selectedTabNum = prefs.getInt("selectedTabNum", 0);
	}

	/** Keeps what the main screen changes itself: the shown tab and the preview's place. */
	public void savePrefSettings() {
		if (prefs != null)
			prefs.edit()
				.putInt("selectedTabNum", selectedTabNum)
				.putInt("previewCurBottomMarginInProcent", previewCurBottomMarginInProcent)
				.apply();
	}

	/** An int setting, such as SortOrder; 0 before any is loaded or stored. */
	public int getIntValueForKey(String key) {
		return getIntValueForKey(key, 0);
	}

	private int getIntValueForKey(String key, int defValue) {
		return prefs == null ? defValue : prefs.getInt(key, defValue);
	}
}
