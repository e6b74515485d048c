/*
 * Robolectric tests of the main screen, built on MainScreenCase, which launches MainActivity and
 * reads its grid. Each test seeds state before launch: default SharedPreferences keys such as
 * selectedTabNum, channel rows written through ChannelListDatabaseHelper, and files under the
 * storage root. It then drives touches through ScreenDriver, the tab list or the activity's
 * callbacks. Finally it checks the screen title, the grid items, the visibility of the preview and
 * the foot bar, the started intents, and the database contents.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import host.Start;
import veg.network.mediaplayer.MainScreenCase;
import veg.network.mediaplayer.ScreenDriver;
import veg.network.mediaplayer.adapter.StreamsList;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenCase {

	/** Touches the tab row of the given name: a press and a release on the tab list. */
	private void touchTab(int nameId) throws InterruptedException {
		// A drag of zero distance is a plain tap on the row.
		dragOnTabs(nameId, 0);
		Start.idle(500);
	}

	/** Sends a finger's press at the row of the name, moves by dy in steps, and its release to the tab list. */
	private void dragOnTabs(int nameId, int dy) {
		// Only rows currently laid out as children are searched, so a tab row that is not visible
		// fails the assertNotNull below.
		ListView tabs = (ListView) controller.get().findViewById(android.R.id.list);
		View row = null;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Rows are matched by their row_title text; if several rows match, the last one wins.
			if (controller.get().getString(nameId).contentEquals(((android.widget.TextView) tabs.getChildAt(i).findViewById(R.id.row_title)).getText()))
				row = tabs.getChildAt(i);
		}
		assertNotNull("no tab " + controller.get().getString(nameId), row);
		// The row's centre in list coordinates, since getLeft and getTop are relative to the list.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		tabs.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves spread dy evenly 10 ms apart, moving up for a positive dy; dy 100 gives y-20,
		// y-40 up to y-100. Event times are offsets from down and are not taken from the looper,
		// so no timers run between these events.
		for (int i = 1; i <= 5; i++)
			tabs.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y - dy * i / 5f, 0));
		// The release comes 60 ms after the press, at the point reached by the last move.
		tabs.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y - dy, 0));
	}

	private void addChannel(int tab, String name, String url) {
		// Writes directly into the database before launch, with empty user, password and image
		// file and zero ints, so the screen finds the channel when it loads.
		new ChannelListDatabaseHelper(RuntimeEnvironment.getApplication()).addChannel(tab, name, url, "", "", 0, 0, "");
	}

	@Test
	public void opensOnTheSavedTabAndSwitchesTabs() throws Exception {
		// commit writes synchronously, so the tab index is in place when launch reads the
		// preferences; index 1 opens on the streams tab.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "News", "rtsp://example.com/news");
		MainActivity activity = launch();
		assertEquals("Streams", activity.getTitle().toString());
		assertEquals("News", item(0).name);

		touchTab(R.string.tab_name_records);
		assertEquals("Records", activity.getTitle().toString());
		assertTrue(activity.isModeFile());
		// Switching tabs stores the new index, 2 for records, in the shared settings.
		assertEquals(2, SharedSettings.getInstance().selectedTabNum);

		touchTab(R.string.tab_name_wifitransfer);
		// The transfer row starts UploaderActivity instead of switching tabs: exactly one start
		// per touch, and the title stays on Records.
		assertEquals(UploaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull("one screen a touch", shadowOf(activity).getNextStartedActivity());
		assertEquals("Records", activity.getTitle().toString());
	}

	@Test
	public void aScrollOnTheTabListSelectsNoTabAndATapDoes() throws Exception {
		MainActivity activity = launch();
		// A 100-pixel drag that starts on the Records row must not select it; the title stays on
		// the default Files tab.
		dragOnTabs(R.string.tab_name_records, 100);
		Start.idle(300);
		assertEquals("Files", activity.getTitle().toString());
		touchTab(R.string.tab_name_records);
		assertEquals("Records", activity.getTitle().toString());
	}

	@Test
	public void tapOpensAFolderAndPlaysAFileAndBackReturns() throws Exception {
		// Two files in one folder appear as a single folder item at position 0.
		ScreenDriver.write(new File(root, "Movies/a.mp4"), 100);
		ScreenDriver.write(new File(root, "Movies/b.mp4"), 100);
		MainActivity activity = launch();
		assertEquals("Movies", item(0).name);
		assertTrue(item(0).isDirectory);

		// Tapping the folder lists its two files; tapping the second file shows the preview.
		ScreenDriver.tap(grid(), 0);
		Start.idle(300);
		assertEquals(2, grid().getAdapter().getCount());
		ScreenDriver.tap(grid(), 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());

		// Back from inside the folder returns to the folder list.
		activity.onBackPressed();
		Start.idle(300);
		assertEquals("Movies", item(0).name);
	}

	@Test
	public void anOpenedFolderStaysOpenWhenTheListIsFilledAgain() throws Exception {
		ScreenDriver.write(new File(root, "Movies/a.mp4"), 100);
		ScreenDriver.write(new File(root, "Clips/c.mp4"), 100);
		MainActivity activity = launch();
		// Position 1 is the folder that holds Movies/a.mp4, as the next assertion shows.
		ScreenDriver.tap(grid(), 1);
		Start.idle(300);
		assertTrue(item(0).url.endsWith("Movies/a.mp4"));

		// A file is added while the folder is open. A pause and resume alone keeps the one-item
		// listing; only an explicit ScanStart picks up the new file.
		ScreenDriver.write(new File(root, "Movies/b.mp4"), 100);
		controller.pause().resume();
		ScreenDriver.settle(grid());
		assertEquals(1, grid().getAdapter().getCount());
		assertTrue(item(0).url.endsWith("Movies/a.mp4"));
		((veg.network.mediaplayer.adapter.FilesList) grid().getAdapter()).ScanStart();
		ScreenDriver.settle(grid());
		assertEquals(2, grid().getAdapter().getCount());
		assertFalse(item(1).isDirectory);
		// Playing a file and then resuming must not close its folder; back then returns to the
		// list of two folders.
		ScreenDriver.tap(grid(), 0);
		controller.pause().resume();
		ScreenDriver.settle(grid());
		assertFalse("a played file's folder stays open", item(1).isDirectory);

		activity.onBackPressed();
		Start.idle(300);
		assertEquals(2, grid().getAdapter().getCount());
		assertTrue(item(1).isDirectory);
	}

	@Test
	public void helpAndExitInTheOptionsMenu() throws Exception {
		MainActivity activity = launch();
		// Items are looked up by id on a RoboMenu: 3 carries the help title and starts
		// AboutActivity, and 4 finishes the activity.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(activity.getString(R.string.action_help), menu.findItem(3).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(3));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(4));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressShowsTheFootBarAndItsActionsWork() throws Exception {
		File a = ScreenDriver.write(new File(root, "Movies/a.mp4"), 100);
		MainActivity activity = launch();
		// Opens the Movies folder so that item 0 is the file itself.
		ScreenDriver.tap(grid(), 0);
		Start.idle(300);

		ScreenDriver.longPress(grid(), 0);
		View bar = activity.findViewById(R.id.footbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// button1 sets bit 1 of the item flags stored for the file's path.
		bar.findViewById(R.id.footbar_button1).performClick();
		ItemInfoDatabaseHelper db = new ItemInfoDatabaseHelper(activity);
		assertEquals(1, db.getItemFlags(a.getPath()) & 1);

		ScreenDriver.longPress(grid(), 0);
		bar.findViewById(R.id.footbar_button3).performClick();
		// button3 starts a chooser whose wrapped send intent carries the file's path as its text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getPath(), send.getStringExtra(Intent.EXTRA_TEXT));

		ScreenDriver.longPress(grid(), 0);
		// button2 deletes the file from storage and empties the open folder's list.
		bar.findViewById(R.id.footbar_button2).performClick();
		assertFalse(a.exists());
		assertEquals(0, grid().getAdapter().getCount());
	}

	@Test
	public void aLongPressWhileTheFootBarFadesOutShowsItAgain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "One", "rtsp://example.com/1");
		MainActivity activity = launch();
		ScreenDriver.longPress(grid(), 0);
		View bar = activity.findViewById(R.id.footbar);
		// frames come only as the clock moves, so the fade-out is still running at the long press
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		// button1 starts the bar hiding. 50 ms later, a long press arrives through
		// onChannelLongPress while the fade is still running. After a further second of looper
		// time, the bar must be visible, and button3 must share the channel's URL.
		bar.findViewById(R.id.footbar_button1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		activity.onChannelLongPress(item(0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));

		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(R.id.footbar_button3).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("rtsp://example.com/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theFootBarSurvivesRotation() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "One", "rtsp://example.com/1");
		launch();
		ScreenDriver.longPress(grid(), 0);
		// recreate runs the activity through destroy and create as a configuration change does;
		// afterwards the bar must still be shown and still act on the channel.
		controller.recreate();
		ScreenDriver.settle(grid());

		View bar = controller.get().findViewById(R.id.footbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(R.id.footbar_button3).performClick();
		Intent send = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("rtsp://example.com/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void swipeDeletesAChannelAndDoubleTapEditsOne() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "One", "rtsp://example.com/1");
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "Two", "rtsp://example.com/2");
		MainActivity activity = launch();

		// A double tap opens the edit dialog filled with the channel's name; renaming it and
		// pressing OK must rename grid item 0.
		ScreenDriver.doubleTap(grid(), 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("One", ((EditText) dialog.findViewById(R.id.channel_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.channel_name)).setText("First");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(200);
		assertEquals("First", item(0).name);

		// A right swipe on the second channel must remove it from both the grid and the database.
		ScreenDriver.swipeRight(grid(), 1);
		Start.idle(200);
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(1, new ChannelListDatabaseHelper(activity).getChannels(ChannelListDatabaseHelper.TAB_STREAMS).size());
	}

	@Test
	public void addChannelFromTheMenuAndCancel() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		MainActivity activity = launch();

		// Menu id 1 on the streams tab opens the add-channel dialog. Cancel adds nothing; OK adds
		// one channel with the typed URL.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Start.idle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.idle(100);
		assertEquals(0, grid().getAdapter().getCount());

		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Start.idle(100);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.channel_name)).setText("Cam");
		((EditText) dialog.findViewById(R.id.channel_url)).setText("rtsp://example.com/cam");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(100);
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals("rtsp://example.com/cam", item(0).url);
	}

	@Test
	public void gesturesAreIgnoredWhileLocked() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 1).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "One", "rtsp://example.com/1");
		MainActivity activity = launch();
		// Menu id 2 sets isLocked. After that, a swipe and a tap must change nothing: the channel
		// stays, and the preview stays hidden.
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(activity.isLocked);

		ScreenDriver.swipeRight(grid(), 0);
		ScreenDriver.tap(grid(), 0);
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
	}

	@Test
	public void aPlayedStreamIsRecordedIntoTheRecordsTab() throws Exception {
		// A local 5000-byte file serves as the channel's source, with RecordOn set, so playing it
		// should write a record.
		File source = ScreenDriver.write(new File(root, "source/stream.ts"), 5000);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("selectedTabNum", 1).putBoolean("RecordOn", true).commit();
		addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "Live", source.getPath());
		MainActivity activity = launch();

		ScreenDriver.tap(grid(), 0);
		File records = new File(SharedSettings.getInstance().RecordPath);
		long end = System.currentTimeMillis() + 10000;
		// Polls in wall time for up to 10 s until the record folder holds a file; list() is null
		// while the folder is missing.
		while ((records.list() == null || records.list().length == 0) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		View preview = activity.findViewById(R.id.preview);
		long down = SystemClock.uptimeMillis();
		// A press and release at (5, 5) on the preview must hide it.
		preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, preview.getVisibility());

		touchTab(R.string.tab_name_records);
		Start.idle(500);
		// The records tab must show exactly one file, the full 5000 bytes, stored under
		// RecordPath.
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(5000, new File(item(0).url).length());
		assertTrue(item(0).url.startsWith(records.getPath()));
	}

	@Test
	public void anUploadReportedThroughStopRecordUpdateDBShowsInTheList() throws Exception {
		// Opens on tab 2, the records tab, which starts empty.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 2).commit();
		MainActivity activity = launch();
		assertEquals(0, grid().getAdapter().getCount());

		File uploaded = ScreenDriver.write(new File(SharedSettings.getInstance().RecordPath, "clip.mp4"), 10);
		// A file reported through StopRecordUpdateDB, followed by onScanRefreshFinished(0), must
		// become the only item, with item info stored for its path.
		activity.StopRecordUpdateDB(uploaded.getPath());
		activity.onScanRefreshFinished(0);
		Start.idle(300);
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(uploaded.getPath(), item(0).url);
		assertNotNull(new ItemInfoDatabaseHelper(activity).getItemInfo(uploaded.getPath(), 0));
	}

	@Test
	public void startedWithAFilePlaysIt() throws Exception {
		File a = ScreenDriver.write(new File(root, "Movies/a.mp4"), 100);
		// The "file" extra marks the activity as started by intent and shows the preview right
		// after setup, with no settle.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("file", a.getPath())).setup();
		assertTrue(controller.get().isStartedByIntent);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.preview).getVisibility());
	}

	@Test
	public void editionChecksStayFalseForThisPackage() {
		// Both edition checks give false for the test application, and isProVersion gives false
		// for a null context as well.
		assertFalse(MainActivity.isProVersion(RuntimeEnvironment.getApplication()));
		assertFalse(MainActivity.isProVersion(null));
		assertFalse(MainActivity.isMediaPlayerPlus(RuntimeEnvironment.getApplication()));
	}
}
