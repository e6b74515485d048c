/*
 * Runs the main screen. onCreate builds five grid adapters, one for each list, over one shared
 * item info database and one shared channel database. setMode binds one of them to the grid and
 * stores the chosen tab so the next start opens it again. Taps and long presses come back through
 * selectChannel and onChannelLongPress: a folder opens inside its adapter, while a file or channel
 * goes to play. play reopens the single MediaPlayer in the preview and, under the record settings,
 * starts a Recorder beside it. stopPlayback closes both, and a finished recording puts its files
 * into the media store and then refreshes the grid.
 */
package veg.network.mediaplayer.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.io.File;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.FilterListFragment.ViewMode;
import veg.network.mediaplayer.adapter.FilesList;
import veg.network.mediaplayer.adapter.FilesListExt;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.adapter.StreamsList;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.dialog.AddChannelDialog;
import veg.network.mediaplayer.dialog.AddChannelDialogBase;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.logic.Recorder;
import veg.network.mediaplayer.logic.RecorderConfig;
import veg.network.mediaplayer.util.OnGridTouchListener;
import veg.network.mediaplayer.util.PreviewMover;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.SupportedFormats;

/**
 * The main screen: the tab list, the grid of the shown tab, the foot bar of a long-pressed item
 * and the player preview. A played stream is also recorded while the RecordOn setting is on.
 */
public class MainActivity extends FragmentActivity implements GridAdapter.GridAdapterCallback,
		FootBarController.FootListener, AddChannelDialogBase.AddChannelDialogListener {

	/**
	 * Set in onCreate, and cleared in onDestroy only while it still points at this instance, so a
	 * newer instance created before an old one is destroyed keeps its reference.
	 */
	public static MainActivity sMainActivity = null;

	private static final String PLUS_PACKAGE_NAME = "veg.network.mediaplayer.plus";
	private static final String RTSP_PACKAGE_NAME = "veg.network.rtspplayer";
	private static final String IPTV_PACKAGE_NAME = "veg.network.iptvplayer";
	/**
	 * Item ids of the options menu; onPrepareOptionsMenu and onOptionsItemSelected look items up
	 * by these.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_LOCK = 2;
	private static final int MENU_HELP = 3;
	private static final int MENU_EXIT = 4;
	/**
	 * Size of the floating preview in dp, handed to PreviewMover.
	 */
	private static final int PREVIEW_WIDTH_DP = 160;
	private static final int PREVIEW_HEIGHT_DP = 120;

	/**
	 * Toggled by the lock menu item; in this class it only switches that item's title between lock
	 * and unlock.
	 */
	public boolean isLocked = false;
	/**
	 * True when onCreate found a file to play in the starting intent.
	 */
	public boolean isStartedByIntent = false;
	public AddChannelDialog mAddChannelDialog = new AddChannelDialog();

	/**
	 * The shown list mode; setMode keeps it in step with adapter.
	 */
	private ViewMode mode = ViewMode.VM_Files;
	/**
	 * The adapter bound to the grid; it is null only until the setMode call in onCreate, and
	 * onResume, onPause and onBackPressed rely on it being set.
	 */
	private GridAdapter adapter = null;
	private FilesList filesList;
	/**
	 * Same adapter type as filesList, but onCreate roots it at the RecordPath folder through
	 * setParentFolder.
	 */
	private FilesList recordsList;
	private FilesListExt m3uList;
	private StreamsList streamsList;
	private StreamsList camerasList;
	private ItemInfoDatabaseHelper dbItemInfo;
	private ChannelListDatabaseHelper dbChannelList;
	private GridView grid;
	private FootBarController footBar;
	private FrameLayout preview;
	private PreviewMover previewMover;
	private MediaPlayer player;
	/**
	 * The recording that runs beside playback, or null; stopPlayback closes it.
	 */
	private Recorder recorder = null;
	/**
	 * Set by openScreen and cleared in onResume, so repeated taps open at most one other screen
	 * until this one resumes.
	 */
	private boolean isScreenOpened = false;

	/**
	 * Each of these checks compares the running package name with one fixed name; a null context
	 * gives false.
	 */
	public static boolean isProVersion(Context context) {
		return context != null && context.getPackageName().equals(context.getString(R.string.pro_package_name));
	}

	public static boolean isMediaPlayerPlus(Context context) {
		return context != null && context.getPackageName().equals(PLUS_PACKAGE_NAME);
	}

	public static boolean isRTSPPlayer(Context context) {
		return context != null && context.getPackageName().equals(RTSP_PACKAGE_NAME);
	}

	public static boolean isIPTVPlayer(Context context) {
		return context != null && context.getPackageName().equals(IPTV_PACKAGE_NAME);
	}

	public static String GetNameStream(Context context) {
		return context.getString(R.string.tab_name_streams);
	}

	public static String GetNameRecord(Context context) {
		return context.getString(R.string.tab_name_records);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sMainActivity = this;
		// Settings are fetched with a context here, before setMode and the later steps use the
		// no-argument getInstance.
		SharedSettings settings = SharedSettings.getInstance(this);
		setContentView(R.layout.activity_main);

		dbItemInfo = new ItemInfoDatabaseHelper(this);
		dbChannelList = new ChannelListDatabaseHelper(this);

		grid = findViewById(R.id.grid);
		grid.setOnTouchListener(new OnGridTouchListener(this, false, grid));
		footBar = new FootBarController(this, findViewById(R.id.footbar), this);
		// Brings back the foot bar that was shown before the activity was recreated;
		// onSaveInstanceState writes the matching state.
		footBar.onRestoreInstanceState(savedInstanceState);

		preview = findViewById(R.id.preview);
		// One player lives for the whole activity and fills the preview frame; play and
		// stopPlayback reopen and close it instead of creating a new one.
		player = new MediaPlayer(this, false);
		preview.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		previewMover = new PreviewMover(this, preview, PREVIEW_WIDTH_DP, PREVIEW_HEIGHT_DP);
		preview.setOnTouchListener(new PreviewTouchListener());

		filesList = new FilesList(this, dbChannelList, dbItemInfo, this, grid);
		recordsList = new FilesList(this, dbChannelList, dbItemInfo, this, grid);
		// A directory item named after the records tab and pointing at the RecordPath setting, so
		// the records list starts inside that folder.
		FileItem recordFolder = new FileItem(GetNameRecord(this), settings.RecordPath, "", "", 0, 0, "");
		recordFolder.isDirectory = true;
		recordsList.setParentFolder(recordFolder);
		m3uList = new FilesListExt(this, dbChannelList, dbItemInfo, this, grid, "m3u");
		streamsList = new StreamsList(this, dbChannelList, dbItemInfo, this, grid, ChannelListDatabaseHelper.TAB_STREAMS);
		camerasList = new StreamsList(this, dbChannelList, dbItemInfo, this, grid, ChannelListDatabaseHelper.TAB_CAMERAS);

		// On a restore the fragment manager re-adds the tab fragment itself, so the fragment is
		// added only on a fresh start.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.tabs, new FilterListFragment()).commit();

		// selectedTabNum 1 maps to streams, 2 to records and any other value to files, which
		// mirrors what setMode stores; a cameras or M3U tab therefore comes back as files.
		setMode(settings.selectedTabNum == 1 ? ViewMode.VM_Streams
				: settings.selectedTabNum == 2 ? ViewMode.VM_Recorded : ViewMode.VM_Files);

		// started with a file: the upload notification's "file" extra or a VIEW intent's data
		String file = getIntent().getStringExtra("file");
		if (file == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null)
			file = getIntent().getData().getPath();
		if (file != null) {
			isStartedByIntent = true;
			// The shown name is the last path part, so /sdcard/Movies/a.mp4 shows as a.mp4.
			play(new FileItem(new File(file).getName(), file, "", "", 0, 0, ""));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any screen opened by openScreen has been left, so tab taps may open one again.
		isScreenOpened = false;
		SharedSettings.getInstance(this);
		// Reloads the shown list each time the screen returns and restarts the thumbnail work that
		// onPause stopped, using the current thumbnail settings.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the thumbnail start in refresh, so background thumbnail work stops while the
		// screen is hidden.
		adapter.StopThumbnailUpdate();
		SharedSettings.getInstance().savePrefSettings();
	}

	@Override
	protected void onDestroy() {
		// Playback and recording end first, then the file scans stop, and only after that are the
		// adapters closed.
		stopPlayback();
		filesList.ScanStop();
		recordsList.ScanStop();
		m3uList.ScanStop();
		// All five adapters are closed, not only the one shown.
		for (GridAdapter a : new GridAdapter[] { filesList, recordsList, m3uList, streamsList, camerasList })
			a.Close();
		if (sMainActivity == this)
			sMainActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		footBar.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves an opened folder and restarts the thumbnails for the parent's items;
		// when nothing is open, or going back fails, the default back runs.
		if (adapter.IsCanBackFromSelectedItem() && adapter.GoBackFromSelectedItem())
			adapter.StartThumbnailUpdate();
		else
			super.onBackPressed();
	}

	/**
	 * Maps a list mode to its adapter; VM_Files and any mode without its own list fall to
	 * filesList.
	 */
	private GridAdapter adapterFor(ViewMode m) {
		switch (m) {
		case VM_Streams: return streamsList;
		case VM_Cams: return camerasList;
		case VM_Recorded: return recordsList;
		case VM_M3U: return m3uList;
		default: return filesList;
		}
	}

	/** Shows the tab's grid; the file tabs also look for files the media store lacks. */
	private void setMode(ViewMode m) {
		if (adapter != null)
			adapter.Close();
		mode = m;
		adapter = adapterFor(m);
		grid.setAdapter(adapter);
		SharedSettings settings = SharedSettings.getInstance();
		// Stored as 1 for streams, 2 for records and 0 for every other mode; onCreate reads it
		// back.
		settings.selectedTabNum = (m == ViewMode.VM_Streams) ? 1 : (m == ViewMode.VM_Recorded) ? 2 : 0;
		settings.savePrefSettings();
		setTitle(FilterListFragment.getNameofViewMode(this, m));
		// Only the file-based adapters have ScanStart; the channel lists load from the database in
		// Refresh.
		if (adapter instanceof FilesList)
			((FilesList) adapter).ScanStart();
		else if (adapter instanceof FilesListExt)
			((FilesListExt) adapter).ScanStart();
		// Rebuilds the menu so that onPrepareOptionsMenu shows the add item only for the streams
		// and cameras tabs.
		invalidateOptionsMenu();
	}

	/** Fills the shown list again; a folder opened in the grid stays open. */
	private void refresh() {
		// The selection is read before Refresh so that the folder it lies in can be selected again
		// afterwards.
		GridData sel = adapter.get_sel();
		adapter.Refresh();
		if (sel != null && adapter.IsCanBackFromSelectedItem()) {
			GridData folder = sel;
			// When the selection is a file, its parent folder is rebuilt as a directory item, e.g.
			// /sdcard/Movies/a.mp4 reopens /sdcard/Movies.
			if (!sel.isDirectory) {
				folder = new FileItem("", new File(sel.url).getParent(), "", "", 0, 0, "");
				folder.isDirectory = true;
			}
			adapter.SelectItem(folder);
			// SelectItem moved the selection to the folder; the earlier selection is put back
			// here.
			adapter.set_sel(sel);
		}
		adapter.StartThumbnailUpdate();
	}

	/**
	 * The files and records tabs both list files; play uses this to decide whether RecordOnFiles
	 * applies.
	 */
	public boolean isModeFile() {
		return mode == ViewMode.VM_Files || mode == ViewMode.VM_Recorded;
	}

	public boolean isModeM3U() {
		return mode == ViewMode.VM_M3U;
	}

	/** Called when a tab row is tapped; returns the mode shown afterwards. */
	public ViewMode onUpdate(ViewMode m) {
		// The tool rows open another screen or finish the activity and return the current mode
		// unchanged.
		switch (m) {
		case VM_WiFi:
			openScreen(UploaderActivity.class);
			return mode;
		case VM_Settings:
			openScreen(PreferencesActivity.class);
			return mode;
		case VM_Help:
			openScreen(AboutActivity.class);
			return mode;
		case VM_Exit:
			finish();
			return mode;
		default:
			// Tapping the tab that is already shown does nothing; a different tab is bound and
			// then filled.
			if (m != mode) {
				setMode(m);
				refresh();
			}
			return m;
		}
	}

	/** Opens the screen once: taps before this screen resumes again find it opened. */
	private void openScreen(Class<?> screen) {
		if (!isScreenOpened) {
			isScreenOpened = true;
			startActivity(new Intent(this, screen));
		}
	}

	/**
	 * Widens the tab pane to fit the widest row text, and never narrows it.
	 */
	public void onUpdateSlideSize(int width) {
		View tabs = findViewById(R.id.tabs);
		ViewGroup.LayoutParams lp = tabs.getLayoutParams();
		// the row's icon and paddings beside the text
		int needed = width + (int) (64 * getResources().getDisplayMetrics().density);
		// Example: with density 2 and text 200 px wide, needed is 328 px, and it is applied only
		// while the pane is narrower than that.
		if (needed > lp.width) {
			lp.width = needed;
			tabs.setLayoutParams(lp);
		}
	}

	/** A folder opens in the grid; a file or channel plays. */
	public void selectChannel(GridData gd, boolean option) {
		// SelectItem returns true for an item to play; a folder opens in place and only needs new
		// thumbnails.
		if (adapter.SelectItem(gd))
			play(gd);
		else
			adapter.StartThumbnailUpdate();
	}

	/**
	 * Only channel lists can be edited; the dialog then saves into the channel named by
	 * IS_EDIT_ID.
	 */
	public void onChannelEdit(GridData gd, boolean option) {
		if (!(adapter instanceof StreamsList))
			return;
		// The static IS_EDIT_ID tells onSaveAddChannelDialog to update this channel instead of
		// adding one.
		AddChannelDialogBase.IS_EDIT_ID = gd.id;
		showChannelDialog(gd.name, gd.url);
	}

	public void onDeleteChannel(GridData gd, boolean option) {
		adapter.DeleteItem(gd);
		adapter.StartThumbnailUpdate();
	}

	public void onChannelLongPress(GridData gd) {
		// Only the url goes into the token; onFoot finds the item again by matching that url
		// against the shown list.
		Bundle token = new Bundle();
		token.putString("url", gd.url);
		footBar.showFootBar(false, gd.name, token);
	}

	private void showChannelDialog(String name, String url) {
		// A dialog that is already added is not shown a second time.
		if (!mAddChannelDialog.isAdded()) {
			mAddChannelDialog.setContentValues(name, url);
			mAddChannelDialog.show(getFragmentManager(), "channel");
		}
	}

	@Override
	public void onSaveAddChannelDialog(String channelName, String channelUrl, String channelEpgId, String channelLogo,
			int channelVideoFormat, int channelAudioFormat, boolean isAutoDetectFormat, String channelUserAgent) {
		// -1 means add, and any other id names the channel being edited; only name and url come
		// from the dialog, and the other fields are stored empty or zero.
		if (AddChannelDialogBase.IS_EDIT_ID == -1)
			adapter.AddItem(channelName, channelUrl, "", "", 0, 0, "");
		else
			adapter.UpdateItem(AddChannelDialogBase.IS_EDIT_ID, channelName, channelUrl, "", "", 0, 0, "");
		// Reset so that the next dialog adds unless an edit sets the id again.
		AddChannelDialogBase.IS_EDIT_ID = -1;
		adapter.StartThumbnailUpdate();
	}

	@Override
	public void onCancelAddChannelDialog() {
		AddChannelDialogBase.IS_EDIT_ID = -1;
	}

	/** 1 toggles the item's viewed mark, 2 deletes the item, 3 shares it. */
	@Override
	public void onFoot(Parcelable footToken, int action) {
		GridData gd = null;
		// The item is looked up again by url in the shown list; when several items match, the last
		// one wins, and with no match the bar is only hidden.
		String url = footToken == null ? null : ((Bundle) footToken).getString("url");
		for (int i = 0; url != null && i < adapter.getCount(); i++) {
			GridData item = (GridData) adapter.getItem(i);
			if (item != null && url.equals(item.url))
				gd = item;
		}
		footBar.hideFootBar(false);
		if (gd == null)
			return;
		if (action == 1) {
			// Flag bit 0 is the viewed mark, and XOR with 1 flips it, e.g. flags 6 become 7 and 7
			// become 6.
			gd.flags = dbItemInfo.getItemFlags(gd.url) ^ 1;
			// Without a stored row, a new info row is made with the file's name, folder hash, date
			// and flags; otherwise only the flags change.
			if (dbItemInfo.getItemInfo(gd.url, 0) == null) {
				ItemInfoDatabaseHelper.ItemInfo info = newItemInfo(new File(gd.url));
				info.last_modify_date = gd.lastModified;
				info.flags = gd.flags;
				dbItemInfo.updateOrAddInfo(info);
			} else {
				dbItemInfo.setItemFlags(gd.url, gd.flags);
			}
			adapter.notifyDataSetChanged();
		} else if (action == 2) {
			onDeleteChannel(gd, false);
		} else if (action == 3) {
			// Shares the name as subject and the url as text through the system chooser.
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, gd.name).putExtra(Intent.EXTRA_TEXT, gd.url);
			startActivity(Intent.createChooser(send, getString(R.string.foot_btn_share)));
		}
	}

	/**
	 * folder_path_hash is the String hash of the parent path and keeps its default when the path
	 * has no parent.
	 */
	private ItemInfoDatabaseHelper.ItemInfo newItemInfo(File f) {
		ItemInfoDatabaseHelper.ItemInfo info = dbItemInfo.new ItemInfo();
		info.url = f.getPath();
		info.name = f.getName();
		if (f.getParent() != null)
			info.folder_path_hash = f.getParent().hashCode();
		return info;
	}

	/** Puts a new recorded or uploaded file into the media store and the item info database. */
	public void StopRecordUpdateDB(String path) {
		File f = new File(path);
		String name = f.getName();
		// Example: clip.mp4 gives title clip and type video/mp4; a name with no dot past its first
		// character keeps the whole name as title and gets an empty subtype.
		int dot = name.lastIndexOf('.');
		boolean audio = false;
		// The file counts as audio when its name ends with any of the supported audio endings.
		for (String s : SupportedFormats.AUDIO_SSFORMATS)
			audio |= name.endsWith(s);
		ContentValues content = new ContentValues();
		content.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
		// The media store keeps DATE_ADDED in seconds, hence the division.
		content.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(MediaStore.MediaColumns.MIME_TYPE, (audio ? "audio/" : "video/") + (dot > 0 ? name.substring(dot + 1) : ""));
		content.put(MediaStore.MediaColumns.DATA, path);
		// A failed insert is only logged, and the item info row is still written.
		try {
			getContentResolver().insert(audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ItemInfoDatabaseHelper.ItemInfo info = newItemInfo(f);
		info.last_modify_date = f.lastModified();
		dbItemInfo.updateOrAddInfo(info);
	}

	/** 0: something was added, so the shown list is filled again. */
	public void onScanRefreshFinished(int result) {
		// Other results leave the list as shown; refresh touches the grid, so it is posted to the
		// UI thread and skipped once the activity is finishing.
		if (result == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						refresh();
				}
			});
		}
	}

	private void play(GridData gd) {
		// Only one item plays at a time, so the previous playback and recording end first.
		stopPlayback();
		SharedSettings settings = SharedSettings.getInstance();
		gd.lastTimePlayback = System.currentTimeMillis();
		dbItemInfo.setItemLastTimePlayback(gd.url, gd.lastTimePlayback);
		// With showPreview off, the player still opens and plays, but its frame stays hidden.
		if (settings.showPreview) {
			preview.setVisibility(View.VISIBLE);
			previewMover.moveToCurrent();
		}
		player.getConfig().setConnectionUrl(gd.url);
		player.Open(player.getConfig(), null);
		player.Play();
		// Records when RecordOn is set: always for channels, and for the files and records tabs
		// only when RecordOnFiles is also set.
		if (settings.RecordOn && (!isModeFile() || settings.RecordOnFiles))
			startRecord(gd.url);
	}

	private void stopPlayback() {
		player.Close();
		preview.setVisibility(View.GONE);
		if (recorder != null) {
			recorder.Close();
			recorder = null;
		}
	}

	/** Records url into RecordPath; the finished files go through StopRecordUpdateDB. */
	private void startRecord(String url) {
		final SharedSettings settings = SharedSettings.getInstance();
		final RecorderConfig config = new RecorderConfig();
		config.setConnectionUrl(url);
		config.setRecordPath(settings.RecordPath);
		// Recording is begun by the Start call in the Openned callback below.
		int flags = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_NO_START);
		// RecordFlags 1 splits files by time and 2 by size; any other value records a single file,
		// with both split values set to zero.
		if (settings.RecordFlags == 1)
			flags |= MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME);
		else if (settings.RecordFlags == 2)
			flags |= MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE);
		config.setRecordFlags(flags);
		config.setRecordSplitTime(settings.RecordFlags == 1 ? settings.RecordSplitTime : 0);
		config.setRecordSplitSize(settings.RecordFlags == 2 ? settings.RecordSplitSize : 0);
		// A time-stamped prefix marks this recording's files, so Closed registers only these among
		// the files in RecordPath.
		final String prefix = "rec_" + System.currentTimeMillis() + "_";
		config.setRecordPrefix(prefix);

		final Recorder rec = new Recorder(this);
		recorder = rec;
		rec.Open(config, new Recorder.RecorderCallback() {
			// Closed may arrive more than once; this flag lets the files be registered only the
			// first time.
			private boolean finished = false;

			@Override public void Openned(MediaPlayer player) { rec.Start(config); }
			@Override public void Started(MediaPlayer player) { }
			@Override public void Stopped(MediaPlayer player) { }
			@Override public void Update(MediaPlayer player) { }
			@Override public void onError(MediaPlayer player, long error) { }

			@Override
			public synchronized void Closed(MediaPlayer player) {
				if (finished)
					return;
				finished = true;
				// listFiles gives null when the folder can't be read, which ends the loop at once.
				File[] files = new File(config.getRecordPath()).listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].getName().startsWith(prefix))
						StopRecordUpdateDB(files[i].getAbsolutePath());
				}
				onScanRefreshFinished(0);
			}
		}, null);
	}

	/** A tap on the preview stops playing; a drag moves it up or down when enablePreviewMove is on. */
	private class PreviewTouchListener implements View.OnTouchListener {
		/**
		 * Raw Y of the last applied move; it advances only when PreviewMover accepts a step, so
		 * movement that was not accepted keeps adding up.
		 */
		private float lastY;
		/**
		 * Set once a drag has moved the preview, so the lift that ends the drag doesn't stop
		 * playback.
		 */
		private boolean moved;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getRawY();
				moved = false;
				// Claiming the down event is needed to receive the move and up events that follow
				// it.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Example: a finger moving from 300 px to 312 px gives a delta of 12.
				int delta = (int) (event.getRawY() - lastY);
				if (SharedSettings.getInstance().enablePreviewMove && delta != 0 && previewMover.moveToPixelDelta(delta)) {
					lastY = event.getRawY();
					moved = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!moved)
					stopPlayback();
				return true;
			default:
				// Cancel and other actions are left unhandled.
				return false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, 0, R.string.action_add);
		menu.add(Menu.NONE, MENU_LOCK, 1, R.string.action_lock);
		menu.add(Menu.NONE, MENU_HELP, 2, R.string.action_help);
		menu.add(Menu.NONE, MENU_EXIT, 3, R.string.action_exit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add item shows only on the channel tabs, the only lists that edit through the
		// channel dialog.
		menu.findItem(MENU_ADD).setVisible(mode == ViewMode.VM_Streams || mode == ViewMode.VM_Cams);
		menu.findItem(MENU_LOCK).setTitle(isLocked ? R.string.action_unlock : R.string.action_lock);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			AddChannelDialogBase.IS_EDIT_ID = -1;
			showChannelDialog("", "");
			return true;
		}
		if (item.getItemId() == MENU_LOCK) {
			isLocked = !isLocked;
			invalidateOptionsMenu();
			return true;
		}
		if (item.getItemId() == MENU_HELP) {
			// Help and exit go through onUpdate like the tab rows, so help also honours
			// isScreenOpened.
			onUpdate(ViewMode.VM_Help);
			return true;
		}
		if (item.getItemId() == MENU_EXIT) {
			onUpdate(ViewMode.VM_Exit);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
