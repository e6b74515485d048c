/*
 * Shows an About screen with two text lines (the app name and installed version, plus fixed text)
 * and a grid of link items. onCreate builds two item lists, one for portrait and one for
 * landscape, whose contents depend on whether MainActivity reports the pro version. It then
 * attaches the list that matches the current orientation, and onConfigurationChanged swaps lists
 * when the orientation changes. A click passes the item to onAboutClick, which turns its surl into
 * an intent: a keyword, the app's own or the pro package name (sent to the store), or any other
 * string parsed as a URI.
 */
package veg.network.mediaplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import veg.network.mediaplayer.adapter.AboutGridAdapter;
import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.library.R;

public class AboutActivity extends Activity {

	/**
	 * Set to the newest instance in onCreate; nothing in this class clears it again.
	 */
	public static AboutActivity sAboutActivity = null;
	final String TAG = "AboutActivity";
	
	AboutGridAdapter grid_adapter_port = null;
	AboutGridAdapter grid_adapter_land = null;
	GridView grid_view;
	/**
	 * Whichever of the two adapters is attached to grid_view. The click listener reads items
	 * through it, so it must change together with setAdapter.
	 */
	AboutGridAdapter grid_adapter_cur = null;
	
	
	/**
	 * Kept in its own method so the lint suppression covers only this call, which onCreate makes
	 * only on API 18 (JELLY_BEAN_MR2) or later.
	 */
	@SuppressLint("NewApi")
	void changeHomeUpIndicator()
	{
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		sAboutActivity = this;
		
		ActionBar bar = getActionBar(); 
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			changeHomeUpIndicator();
		}
		//set back button
		bar.setDisplayHomeAsUpEnabled(true);
		// Computed once here; the app name text and both grid lists depend on it.
		boolean is_pro_version = MainActivity.isProVersion(MainActivity.sMainActivity);
		//set text=about_bottom1
		TextView tv1 =  findViewById(R.id.text1);
		tv1.setText(getResources().getString(R.string.about_bottom1));
		TextView tv2 =  findViewById(R.id.text2);
		String version = "";
		 // If the package lookup fails, the version stays empty and the text reads as the app name
		 // followed by a space and a newline.
		 try {
			 version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		 } catch (PackageManager.NameNotFoundException e) {
		 }
		 String stv2 ;
		 if (is_pro_version)
			 stv2 = getResources().getString(R.string.app_name_pro);
		 else
			 stv2 = getResources().getString(R.string.app_name);
		 stv2 += " " + version + "\n";
		 stv2 += getResources().getString(R.string.about_bottom2);
		tv2.setText(stv2);
		
		//show options
		grid_view = findViewById(R.id.listDocuments);
		grid_view.setClipToPadding(false);
		grid_view.setDrawSelectorOnTop(true);
		grid_adapter_port =  new AboutGridAdapter(this, grid_view);
		// Portrait list: slots 0 to 4 are homepage, go-pro, rate, help or split help/changelog,
		// and pro-only changelog, and continue skips a slot without adding anything. Pro gives
		// homepage, rate, help and changelog; non-pro gives homepage, go-pro, rate and one split
		// cell, so both have 4 items.
		for(int i=0;i<5;i++)
		{
			AboutGridData adata = new AboutGridData();
			if(i==0)
			{
				//homepage
				adata.s1 = getResources().getString(R.string.about_homepage1);
				adata.s2 = getResources().getString(R.string.about_homepage2); 
				adata.surl = getResources().getString(R.string.about_homepage3);
			}
			else
				if(i==1)
				{
					//gopro
					if (is_pro_version)
						continue;
					adata.s1 = getResources().getString(R.string.about_gopro1);
					adata.s2 = getResources().getString(R.string.about_gopro2); 
					adata.surl = getResources().getString(R.string.pro_package_name);
				}
				else
					if(i==2)
					{
						//rateus
						adata.s1 = getResources().getString(R.string.about_rateus1);
						adata.s2 = getResources().getString(R.string.about_rateus2); 
						adata.surl = getPackageName();
						adata.need_rate = true;
					}
					else
						if(i==3)
						{
							//help/changelog
							if (is_pro_version)
							{
								adata.s1 = getResources().getString(R.string.about_help);
								adata.s2 = ""; 
								adata.surl = getResources().getString(R.string.about_help3); 
							}
							else
							{
								// In non-pro mode help and changelog share one grid cell: this
								// item carries split_list with the two sub-items, and the item
								// itself gets no surl here.
								adata.s1 = "Split base";
								adata.split_list = new ArrayList<AboutGridData>();
								
								AboutGridData adataHelp = new AboutGridData();
								AboutGridData adataChangelog = new AboutGridData();
								adataHelp.s1 = getResources().getString(R.string.about_help);
								adataHelp.s2 = ""; 
								adataHelp.surl = getResources().getString(R.string.about_help3); 
								adataChangelog.s1 = getResources().getString(R.string.about_changelog);
								adataChangelog.s2 = ""; 
								adataChangelog.surl = getResources().getString(R.string.about_changelog3); 
								adataChangelog.need_img = true;
								adata.split_list.add(adataHelp);
								adata.split_list.add(adataChangelog);
							}
						}
						else
							if(i==4)
							{
								if(is_pro_version)
								{
									//changelog
									adata.s1 = getResources().getString(R.string.about_changelog);
									adata.s2 = ""; 
									adata.surl = getResources().getString(R.string.about_changelog3); 
									adata.need_img = true;
								}
								else
									continue;
							}
			grid_adapter_port.itemList.add(adata);
		}
		grid_adapter_land =  new AboutGridAdapter(this, grid_view);
		// Landscape list: slots 0 to 5. Non-pro gives homepage, go-pro, rate, help and changelog.
		// Pro drops go-pro and adds a blank item at slot 5, so it also has 5 items, and its surl
		// "empty" makes onAboutClick ignore a click on it.
		for(int i=0;i<6;i++)
		{
			AboutGridData adata = new AboutGridData();
			if(i==0)
			{
				//homepage
				adata.s1 = getResources().getString(R.string.about_homepage1);
				adata.s2 = getResources().getString(R.string.about_homepage2); 
				adata.surl = getResources().getString(R.string.about_homepage3);
			}
			else
				if(i==1)
				{
					//gopro
					if (is_pro_version)
						continue;
					adata.s1 = getResources().getString(R.string.about_gopro1);
					adata.s2 = getResources().getString(R.string.about_gopro2); 
					adata.surl = getResources().getString(R.string.pro_package_name);
				}
				else
					if(i==2)
					{
						//rateus
						adata.s1 = getResources().getString(R.string.about_rateus1);
						adata.s2 = getResources().getString(R.string.about_rateus2); 
						adata.surl = getPackageName();
						adata.need_rate = true;
					}
					else
						if(i==3)
						{
							//help
							adata.s1 = getResources().getString(R.string.about_help);
							adata.s2 = ""; 
							adata.surl = getResources().getString(R.string.about_help3); 
						}
						else
							if(i==4)
							{
								//changelog
								adata.s1 = getResources().getString(R.string.about_changelog);
								adata.s2 = ""; 
								adata.surl = getResources().getString(R.string.about_changelog3); 
								adata.need_img = true;
							}
							else
								if(i==5)
								{
									if(is_pro_version)
									{
										//fix items
										adata.s1 ="";
										adata.s2 = ""; 
										adata.surl = "empty"; 
									}
									else
										continue;
								}
			grid_adapter_land.itemList.add(adata);
		}
		// One value serves as the gap between cells and as padding on every side; with
		// clipToPadding off, cells scroll under that padding.
		int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing_about);
		grid_view.setHorizontalSpacing(spacing);
		grid_view.setVerticalSpacing(spacing);
		grid_view.setPadding(spacing, spacing, spacing, spacing);
		
		// The initial adapter follows the orientation at creation; onConfigurationChanged keeps it
		// in step afterwards.
		boolean bPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
		grid_adapter_cur = bPortrait? grid_adapter_port : grid_adapter_land;
		grid_view.setAdapter(grid_adapter_cur);
		grid_adapter_cur.notifyDataSetChanged();
        
        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Reads through grid_adapter_cur rather than a captured adapter, so positions map
            	// to the right list after the orientation swaps the adapter.
            	onAboutClick((AboutGridData)grid_adapter_cur.getItem(position));
            }
        });
	}
	
	/**
	 * getPackageInfo throws when the Facebook app is absent, and the catch then falls back to a
	 * web address. Either way an intent is returned, never null.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
	    Intent intent;
		try {
	    context.getPackageManager()
	            .getPackageInfo("com.facebook.katana", 0);
	        intent = new Intent(Intent.ACTION_VIEW, 
	            Uri.parse("fb://page/000000000000000"));
	    } catch (Exception e) {
	        intent =  new Intent(Intent.ACTION_VIEW, 
	            Uri.parse("https://www.facebook.com/exampleplayer"));
	    }
		return intent;
	}
	
	/**
	 * Same pattern as the Facebook helper; NEW_TASK is added only to the in-app intent, not to the
	 * browser fallback.
	 */
	public static Intent getOpenTwitterIntent(Context context) {
	    Intent intent;
	    try { // get the Twitter app if possible
	    context.getPackageManager().getPackageInfo("com.twitter.android", 0);
	        intent = new Intent(Intent.ACTION_VIEW, 
	            Uri.parse("twitter://user?screen_name=exampleplayer"));
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    } catch (Exception e) {
	      // no Twitter app, revert to browser
	      intent = new Intent(Intent.ACTION_VIEW, 
	        Uri.parse("https://twitter.com/exampleplayer"));
	    }
		return intent;
	}
	
	
	/**
	 * The order of checks decides the action: an surl shorter than 2 characters is first replaced
	 * by the help URL, then the keywords "empty", "facebook" and "twitter" are matched, then the
	 * app's own and the pro package names, and anything else is opened as a URI.
	 */
	public void onAboutClick(AboutGridData gd)
	{
		String packageName = getPackageName();
		String packageNamePro = getString(R.string.pro_package_name);
		Intent intent = null;
		Intent intent2 = null;
		String shelp = gd.surl;
		if(shelp.length() < 2)
    	{
    		shelp = getString(R.string.help_url);
    	}
		if(shelp.equals("empty"))
		{
			return;
		}
		if(shelp.equals("facebook"))
		{
			intent2 = getOpenFacebookIntent(AboutActivity.this);
			if (intent2 != null)
				startActivity(intent2);
			return;
		}
		if(shelp.equals("twitter"))
		{
			intent2 = getOpenTwitterIntent(AboutActivity.this);
			if (intent2 != null)
				startActivity(intent2);
			return;
		}
		// A package name means a store page. If the Play Store app is installed, a market: URI
		// opens it directly; otherwise the lookup throws and the web store page is used. For
		// example, the app's own package becomes details?id= followed by that package.
		if(shelp.equals(packageName))
		{ 
			String url;
	    	try {
				     getPackageManager().getPackageInfo("com.android.vending", 0);
				     url = "market://details?id=" + shelp;
				} catch (Exception e) {
				     url = "https://play.google.com/store/apps/details?id=" + shelp;
				}
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				return;
		}
		else
			if(shelp.equals(packageNamePro))
			{
				String url;
		     	try {
					     getPackageManager().getPackageInfo("com.android.vending", 0);
					     url = "market://details?id=" + shelp;
					} catch (Exception e) {
					     url = "https://play.google.com/store/apps/details?id=" + shelp;
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
					return;
			}
			else
			{
				// Any other surl, such as the homepage, help or changelog link, is opened as a
				// URI; NO_HISTORY keeps the opened screen out of the back stack once the user
				// leaves it.
				Uri uri = Uri.parse(shelp);
				intent = new Intent(Intent.ACTION_VIEW,uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
	}
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	
	 /**
	  * Android calls this instead of recreating the activity only for changes the manifest
	  * declares it handles. The grid is reset only when the adapter actually changes, so repeated
	  * calls with the same orientation do nothing.
	  */
	 @SuppressWarnings("deprecation")
	@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        boolean bPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	        
	        boolean is_changed = false;
	        
	        if(bPortrait && grid_adapter_cur != grid_adapter_port)
	        {
	        	is_changed = true;
	        	grid_adapter_cur = grid_adapter_port;
	        }
	        else
	        	if(!bPortrait && grid_adapter_cur != grid_adapter_land)
		        {
		        	is_changed = true;
		        	grid_adapter_cur = grid_adapter_land;
		        }
	        
	        if(is_changed)
	        {
	        	grid_view.setAdapter(grid_adapter_cur);
	        	grid_adapter_cur.notifyDataSetChanged();
	        }
	    }
	 
	/**
	 * Returns true with no items added, so the bar shows no menu entries beyond the up button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow behaves like the back key and returns to the previous screen.
		if (id == android.R.id.home) {
			//just get back
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
