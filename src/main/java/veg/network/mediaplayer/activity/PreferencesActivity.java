/*
 * Shows the settings screen built from the preferences XML, trims it per product variant, and
 * enables dependent options only while the option they rely on allows them. In one variant many
 * list and player options and four whole categories are removed. Otherwise, checkboxes for
 * synchronisation, thumbnails, preview and recording get change listeners that enable or disable
 * their dependents, and the record split mode picks which split option is usable. onResume
 * rewrites each text and list summary to end with a current-value line and registers for
 * shared-preference changes, which onSharedPreferenceChanged uses to refresh that line; onPause
 * unregisters.
 */
package veg.network.mediaplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import java.util.Map;

import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.IntEditTextPreference;
import veg.network.mediaplayer.util.IntListPreference;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;

	private IntListPreference RecordFlags;
	private CheckBoxPreference RecordOn;
	private CheckBoxPreference prefSynchroEnable;
	private CheckBoxPreference prefShowThumbnails;
	
	private CheckBoxPreference prefShowPreview;
	private CheckBoxPreference prefconnectionABR;
	private CheckBoxPreference prefDecodingType;
	
	/**
	 * Called only from onCreate on API 18 or later; the lint suppression adds no version check, so
	 * any other caller must keep that guard.
	 */
	@SuppressLint("NewApi")
	void changeHomeUpIndicator() {
		this.getActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This title candidate is replaced by the settings label below unless the package lookup
		// throws.
		String AppName = this.getResources().getString(MainActivity.isProVersion(this)? R.string.app_label_pro: R.string.app_label);

		try {
			// Looks up this app's own package and discards the result; only a
			// NameNotFoundException changes the path, and then setTitle is never called.
			this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			AppName = (String) getText(R.string.action_settings);

			this.setTitle(
				AppName
			);
		}
		catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}


		// Inflating the hierarchy first gives every findPreference lookup below something to find.
		addPreferencesFromResource(R.xml.preferences);
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Each removal here is null-checked, so a key absent from the XML is skipped rather than
		// failing.
		if (MainActivity.isMediaPlayerPlus(this.getBaseContext())) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("CategoryList");
			if (mCategory!=null) {
				CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("showPreview");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);

				mCheckBoxPref = (CheckBoxPreference) findPreference("enablePreviewMove");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);

				mCheckBoxPref = (CheckBoxPreference) findPreference("hidePreviewOnDisconnect");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);

				mCheckBoxPref = (CheckBoxPreference) findPreference("AllowPlayStreamsSequentially");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);

				mCheckBoxPref = (CheckBoxPreference) findPreference("showThumbnails");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);

				//Edit int preference 
				IntEditTextPreference editPreference = (IntEditTextPreference) findPreference("thumbnailThreadCount");
				if(editPreference != null) mCategory.removePreference(editPreference);

			}
			
			mCategory = (PreferenceCategory) findPreference("CategoryPlayer");
			if (mCategory!=null) {
				CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("resumePlayFromLastPosition");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);
				
				IntListPreference mListPref = (IntListPreference) findPreference("rendererAspectRatioMode");
				if(mListPref != null) mCategory.removePreference(mListPref);
				
				mListPref = (IntListPreference) findPreference("GestureControlDoubleTap");
				if(mListPref != null) mCategory.removePreference(mListPref);
				
				mListPref = (IntListPreference) findPreference("GestureControlRightSwipe");
				if(mListPref != null) mCategory.removePreference(mListPref);
				
				mListPref = (IntListPreference) findPreference("GestureControlLeftSwipe");
				if(mListPref != null) mCategory.removePreference(mListPref);
				
				mCheckBoxPref = (CheckBoxPreference) findPreference("hintOnSeek");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);
				
				mCheckBoxPref = (CheckBoxPreference) findPreference("hintOnZoom");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);
				
				mCheckBoxPref = (CheckBoxPreference) findPreference("hintOnMove");
				if(mCheckBoxPref != null) mCategory.removePreference(mCheckBoxPref);
			}
			
			
			// Removing a whole category from the root screen takes all of its child preferences
			// with it.
			PreferenceScreen Screen=this.getPreferenceScreen();
			Preference pref = getPreferenceManager().findPreference("CategoryAudio");
			if(pref != null) Screen.removePreference(pref);

			pref = getPreferenceManager().findPreference("CategoryMedia");
			if(pref != null) Screen.removePreference(pref);

			pref = getPreferenceManager().findPreference("CategoryStreams");
			if(pref != null) Screen.removePreference(pref);

			pref = getPreferenceManager().findPreference("CategoryRecord");
			if(pref != null) Screen.removePreference(pref);
		}
		else {
			// IPTV/RTSP Not support
			if (MainActivity.isRTSPPlayer(this.getBaseContext()) || MainActivity.isIPTVPlayer(this.getBaseContext())){
				// Each option is removed only when both the key and its category are found.
				CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("fileslistGroupBy");
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("CategoryList");

				if (mCategory!=null && mCheckBoxPref != null)
					mCategory.removePreference(mCheckBoxPref);
				
				mCheckBoxPref = (CheckBoxPreference) findPreference("fileslistAddAudio");
				mCategory = (PreferenceCategory) findPreference("CategoryAudio");

				if (mCategory!=null && mCheckBoxPref != null)
					mCategory.removePreference(mCheckBoxPref);
			}

			//noinspection ConstantConditions
			prefSynchroEnable 		= (CheckBoxPreference)findPreference("synchroEnable");
			// prefSynchroEnable, prefShowThumbnails and prefconnectionABR are dereferenced below
			// without null checks, so in this branch the XML must define all three keys.
			prefShowThumbnails 		= (CheckBoxPreference)findPreference("showThumbnails");
			prefconnectionABR 		= (CheckBoxPreference)findPreference("connectionABR");

			//noinspection ConstantConditions
			findPreference("synchroNeedDropVideoFrames").setEnabled(prefSynchroEnable.isChecked());
			//noinspection ConstantConditions
			findPreference("thumbnailThreadCount").setEnabled(prefShowThumbnails.isChecked());

			// Preview needs API 16 or later. Its two dependents start enabled only when preview is
			// both enabled and checked, so on older devices they stay disabled whatever value is
			// stored.
			prefShowPreview = (CheckBoxPreference)findPreference("showPreview");
			if(prefShowPreview != null) {
				prefShowPreview.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
				findPreference("enablePreviewMove").setEnabled(prefShowPreview.isEnabled() && prefShowPreview.isChecked());
				findPreference("hidePreviewOnDisconnect").setEnabled(prefShowPreview.isEnabled() && prefShowPreview.isChecked());
			}

			//noinspection ConstantConditions
			RecordOn = (CheckBoxPreference)findPreference("RecordOn");
			// All eight record options start enabled exactly when RecordOn is both enabled and
			// checked.
			if (RecordOn!=null) {
				findPreference("RecordQuota")		.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordFlags")		.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordSplitByTime")	.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordSplitBySize")	.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordVideoOnly")	.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordOnFiles")		.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordOnStart")		.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
				findPreference("RecordStop")		.setEnabled(RecordOn.isEnabled() && RecordOn.isChecked());
			}

			// Runs after the eight-way enable above so that, with recording on, only the split
			// option matching the stored mode stays enabled. For example, a stored value of 2
			// leaves RecordSplitBySize enabled and RecordSplitByTime disabled.
			RecordFlags = (IntListPreference)findPreference("RecordFlags");
			if((RecordFlags != null) && RecordOn.isChecked()) {
				SetRecordSplitBy(Integer.valueOf(RecordFlags.getValue()));
			}

			// Each listener returns true so the new value is stored. It adjusts dependents from
			// newValue directly, because the preference still holds its old value when the
			// listener runs.
			prefShowPreview.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					// The API level is not re-checked here, but this listener only fires on a
					// change to preview, which is disabled below API 16.
					findPreference("enablePreviewMove").setEnabled((Boolean) newValue);
					findPreference("hidePreviewOnDisconnect").setEnabled((Boolean) newValue);
					return (true);
				}
			});
			prefSynchroEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					findPreference("synchroNeedDropVideoFrames").setEnabled((Boolean)newValue);
					return(true);
				}
			});
			prefconnectionABR.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					return(true);
				}
			});
			prefShowThumbnails.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					findPreference("thumbnailThreadCount").setEnabled((Boolean)newValue);
					return(true);
				}
			});
			RecordOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					findPreference("RecordQuota")		.setEnabled((Boolean)newValue);
					findPreference("RecordFlags")		.setEnabled((Boolean)newValue);
					findPreference("RecordSplitByTime")	.setEnabled((Boolean)newValue);
					findPreference("RecordSplitBySize")	.setEnabled((Boolean)newValue);
					findPreference("RecordVideoOnly")	.setEnabled((Boolean)newValue);
					findPreference("RecordOnFiles")		.setEnabled((Boolean)newValue);
					findPreference("RecordOnStart")		.setEnabled((Boolean)newValue);
					findPreference("RecordStop")		.setEnabled((Boolean)newValue);
					// Turning recording on enables both split options above, so the stored mode is
					// applied again to disable the one not selected. Turning it off leaves all
					// eight disabled.
					if((RecordFlags != null) && (Boolean)newValue) {
						SetRecordSplitBy(Integer.valueOf(RecordFlags.getValue()));
					}
					return(true);
				}
			});
			RecordFlags.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					// The list delivers its new value as a string; a non-numeric value makes
					// Integer.valueOf throw NumberFormatException.
					int mode = Integer.valueOf((String) newValue);
					SetRecordSplitBy(mode);
					return (true);
				}
			});
		}
		// The custom up indicator is applied only from API 18, where setHomeAsUpIndicator exists;
		// earlier versions keep the default one.
		ActionBar bar = getActionBar();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			changeHomeUpIndicator();
		bar.setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * The action-bar up arrow behaves like Back and reports the item as handled; any other item
	 * goes to the default handling, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHome = false;
		if (item.getItemId() == android.R.id.home) {
			isHome = true;
			onBackPressed();
		} else {
			isHome = super.onOptionsItemSelected(item);
		}
		return isHome;
	}
	/**
	 * Summaries are refreshed before the listener is registered, so they reflect stored values
	 * even for changes made while it was unregistered.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// Show the current value of each preference in its summary
		Map<String,?> keys = getPreferenceScreen().getSharedPreferences().getAll();
		// The marker is the pref_cur_value text plus a space; each refreshed summary ends with a
		// newline, this marker and the value.
		String curValueText = new StringBuilder().append(getResources().getString(R.string.pref_cur_value)).append(" ").toString();

		// Only keys with a stored value are visited. A key whose preference is not on this screen,
		// such as one removed in onCreate, gives null and fails both instanceof checks.
		for(Map.Entry<String,?> entry : keys.entrySet()){

			Preference pref = findPreference(entry.getKey());

			if (pref instanceof EditTextPreference) {
				EditTextPreference editPref = (EditTextPreference) pref;
				
				String strCurr = pref.getSummary().toString();
				// Everything from the first newline-plus-marker to the end is cut off before a
				// fresh line is appended, so repeated visits never stack value lines. For example,
				// summary S, newline, marker, 10 becomes S and then S, newline, marker, 20.
				if (strCurr.indexOf("\n"+curValueText)>=0) {
					String oldCurr = strCurr.substring(strCurr.indexOf("\n"+curValueText));                    
					strCurr = strCurr.replace(oldCurr, "");
				}
				// The raw text held by the edit preference is what gets shown.
				pref.setSummary(new StringBuilder().append(strCurr).append("\n").append(curValueText).append(editPref.getText().toString()).toString());
			}
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				
				String strCurr = pref.getSummary().toString();
				if (strCurr.indexOf("\n"+curValueText)>=0) { 
					String oldCurr = strCurr.substring(strCurr.indexOf("\n"+curValueText));                    
					strCurr = strCurr.replace(oldCurr, "");
				}
				// For lists the entry label is shown, not the stored value string.
				pref.setSummary(new StringBuilder().append(strCurr).append("\n").append(curValueText).append(listPref.getEntry()).toString());
			}
		}

		// Set up a listener whenever a key changes 
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}


	/**
	 * Pairs with the registration in onResume, so summaries refresh live only while this screen is
	 * in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the listener 
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	/**
	 * Any mode other than 0, 1 or 2 leaves both flags false and disables both split options. Only
	 * these two entries are touched, so whether recording is on is left to the callers.
	 */
	public void SetRecordSplitBy(int mode){
		//0 disable
		//1 byTime
		//2 bySize
		Boolean ByTime = false;
		Boolean BySize = false;
		switch (mode) {
		case 0:
			ByTime = false;
			BySize = false;
			break;
		case 1:
			ByTime = true;
			BySize = false;
			break;
		case 2:
			ByTime = false;
			BySize = true;
			break;
		}
		// Both calls run every time, so the previously enabled option is disabled when the mode
		// changes.
		findPreference("RecordSplitByTime")				.setEnabled(ByTime);
		findPreference("RecordSplitBySize")				.setEnabled(BySize);
	}

	/**
	 * Invoked for each changed key while registered, and applies the same marker-stripping summary
	 * update as onResume to that one preference.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// A key with no preference on this screen yields null, which skips both branches.
		Preference pref = findPreference(key);
		String curValueText = getResources().getString(R.string.pref_cur_value) + " ";

		if (pref instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) pref;
			String strCurr = pref.getSummary().toString();
			if (strCurr.indexOf("\n"+curValueText)>=0) { 
				String oldCurr = strCurr.substring(strCurr.indexOf("\n"+curValueText));                    
				strCurr = strCurr.replace(oldCurr, "");
			}
			pref.setSummary(new StringBuilder().append(strCurr).append("\n").append(curValueText).append(editPref.getText().toString()).toString());

		}
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			String strCurr = pref.getSummary().toString();
			if (strCurr.indexOf("\n"+curValueText)>=0) { 
				String oldCurr = strCurr.substring(strCurr.indexOf("\n"+curValueText));                    
				strCurr = strCurr.replace(oldCurr, "");
			}
			pref.setSummary(new StringBuilder().append(strCurr).append("\n").append(curValueText).append(listPref.getEntry()).toString());
		}
	}

}
