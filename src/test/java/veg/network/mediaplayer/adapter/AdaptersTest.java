/*
 * Tests the main screen's grid adapters against files written under root, the media store queried
 * through the content resolver, and the two database helpers. The helpers below open the screen on
 * a chosen tab, look up media store rows by path, and wait while background thumbnail work
 * finishes. The tests group, scan, rename and thumbnail items, then check the result in the grid,
 * the media store and the stored item and channel records.
 */
package veg.network.mediaplayer.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Start;
import veg.network.mediaplayer.MainScreenCase;
import veg.network.mediaplayer.ScreenDriver;
import veg.network.mediaplayer.data.CameraItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;

/** The adapters as the main screen joins them, over the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends MainScreenCase {

	/**
	 * The tab is written to selectedTabNum before launch(), so the screen opens on that tab; the
	 * adapter it installs on the grid is returned.
	 */
	private GridAdapter launch(int tab) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", tab).commit();
		launch();
		return (GridAdapter) grid().getAdapter();
	}

	/**
	 * Looks up rows of the external files table whose DATA column equals the exact path; an empty
	 * cursor means the path is not registered.
	 */
	private Cursor store(String path) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
				null, MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
	}

	/** Waits, letting the main thread run, until the item at position has a thumbnail. */
	private GridData waitForThumbnail(int position) throws InterruptedException {
		// The ten-second limit keeps a missing thumbnail from hanging the test; the caller's
		// assertion on draw then fails instead.
		long end = System.currentTimeMillis() + 10000;
		while (item(position).draw == null && System.currentTimeMillis() < end)
			Start.idle(100);
		return item(position);
	}

	@Test
	public void filesAreGroupedByFolderOrListedFlat() throws Exception {
		ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		ScreenDriver.write(new File(root, "Movies/b.mkv"), 10);
		ScreenDriver.write(new File(root, "Clips/c.mp4"), 10);
		ScreenDriver.write(new File(root, "Clips/.hidden.mp4"), 10);
		ScreenDriver.write(new File(root, "Music/song.mp3"), 10);
		// With default settings, tab 0 groups by folder and leaves out the hidden file and the
		// mp3: Clips counts 1 file, Movies counts 2, and Music gets no group, which leaves 2
		// entries.
		GridAdapter files = launch(0);
		assertEquals(2, files.getCount());
		assertEquals("Clips", item(0).name);
		assertEquals("1 file", item(0).getAdditionalInfo(0).second);
		assertEquals("Movies", item(1).name);
		assertEquals("2 files", item(1).getAdditionalInfo(0).second);

		// With grouping off and audio on, the list is flat: a.mp4, b.mkv, c.mp4 and song.mp3 make
		// 4, and the hidden file is still left out; the pause and resume bring the new settings
		// into the list.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putBoolean("fileslistGroupBy", false).putBoolean("fileslistAddAudio", true).commit();
		controller.pause().resume();
		assertEquals(4, files.getCount());
		assertFalse(item(0).isDirectory);
	}

	@Test
	public void theScanRegistersFilesTheMediaStoreLacks() throws Exception {
		File video = ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		File audio = ScreenDriver.write(new File(root, "Music/song.mp3"), 10);
		File hidden = ScreenDriver.write(new File(root, "Movies/.b.mp4"), 10);
		launch(0);
		// The scan must register the video with its file name, minus the extension, as title, and
		// with the video media type.
		Cursor c = store(video.getPath());
		assertTrue(c.moveToFirst());
		assertEquals("a", c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
		assertEquals(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));
		c = store(audio.getPath());
		assertTrue(c.moveToFirst());
		// The audio title is expected as "audiosong", and the hidden file gets no row at all.
		assertEquals("audiosong", c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
		assertEquals(0, store(hidden.getPath()).getCount());
	}

	@Test
	public void theM3uTabListsPlaylistsAndTheFilesTabDoesNot() throws Exception {
		ScreenDriver.write(new File(root, "Lists/tv.m3u"), 10);
		ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		ScreenDriver.write(new File(root, "Music/song.mp3"), 10);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("fileslistGroupBy", false).putBoolean("fileslistAddAudio", true).commit();
		// VM_M3U installs a FilesListExt, so the adapter is read again from the grid rather than
		// reusing the one launch returned.
		GridAdapter lists = launch(0);
		controller.get().onUpdate(veg.network.mediaplayer.activity.FilterListFragment.ViewMode.VM_M3U);
		ScreenDriver.settle(grid());
		lists = (GridAdapter) grid().getAdapter();
		assertTrue(lists instanceof FilesListExt);
		assertEquals(1, lists.getCount());
		assertEquals("tv.m3u", item(0).name);

		// Back in files mode, the flat list with audio holds a.mp4 and song.mp3 and no playlist.
		controller.get().onUpdate(veg.network.mediaplayer.activity.FilterListFragment.ViewMode.VM_Files);
		ScreenDriver.settle(grid());
		assertEquals(2, grid().getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertFalse(item(i).url.endsWith(".m3u"));
	}

	@Test
	public void renamingAFileMovesItsRecords() throws Exception {
		File a = ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		ScreenDriver.write(new File(root, "Movies/b.mp4"), 10);
		GridAdapter files = launch(0);
		// After the tap, a record is written for a.mp4 whose flags must later read back as 1 under
		// the new path.
		ScreenDriver.tap(grid(), 0);
		GridData gd = item(0);
		ItemInfoDatabaseHelper db = new ItemInfoDatabaseHelper(controller.get());
		db.updateOrAddInfo(gd.name, a.getPath(), "", "", "", "", 0, "", "", "", "", 0, 0, 0, 0, null, null, null, null, null, "", 1, 0, 0, 0, 0, 0, 0);

		// RenameItem returns -4 for a name with a path separator, -3 when the target (here b.mp4)
		// already exists, 0 on success, and -2 once the source file is gone; the extension is
		// kept, so "holiday" becomes holiday.mp4.
		assertEquals(-4, files.RenameItem(gd, "x/y"));
		assertEquals(-3, files.RenameItem(gd, "b"));
		assertEquals(0, files.RenameItem(gd, "holiday"));
		File renamed = new File(root, "Movies/holiday.mp4");
		assertTrue(renamed.exists());
		assertFalse(a.exists());
		// A successful rename updates the item's url, moves the media store row and carries the
		// stored flags over to the new path.
		assertEquals(renamed.getPath(), gd.url);
		assertEquals(1, store(renamed.getPath()).getCount());
		assertEquals(0, store(a.getPath()).getCount());
		assertEquals(1, db.getItemFlags(renamed.getPath()));
		assertEquals(-2, files.RenameItem(new GridData("gone", a.getPath(), "", "", 0, 0, ""), "c"));
	}

	@Test
	public void renamingAFolderRegistersItsFilesButNotItsSubfolders() throws Exception {
		ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		ScreenDriver.write(new File(root, "Movies/Sub/c.mp4"), 10);
		GridAdapter files = launch(0);
		assertEquals("Movies", item(0).name);
		// through a copy of the list, which renames as the list does
		assertEquals(0, new FilesList((FilesList) files).RenameItem(item(0), "Films"));
		// The folder's direct file is registered under its new path, but the Sub folder itself is
		// not.
		assertEquals(1, store(new File(root, "Films/a.mp4").getPath()).getCount());
		assertEquals(0, store(new File(root, "Films/Sub").getPath()).getCount());
	}

	@Test
	public void theFrameRateIsReadWhereverTheStreamGivesIt() {
		// The fps value is read as text, and the resolution is width times height: 640 * 480 =
		// 307200.
		GridData gd = new GridData("a", "/a.mp4", "", "", 0, 0, "");
		gd.parseAdditionalInfo("<StreamInfo><VideoStreams><VideoStream><fps value=\"30\"/>"
				+ "<width value=\"640\"/><height value=\"480\"/></VideoStream></VideoStreams></StreamInfo>");
		assertEquals("30", gd.fileFPS);
		assertEquals(640L * 480L, gd.fileResolution);
	}

	@Test
	public void fileThumbnailsAreTakenAndStored() throws Exception {
		File a = ScreenDriver.write(new File(root, "Movies/a.mp4"), 10);
		launch(0);
		// The tap starts thumbnail work; the test media is 160 by 120, so fileResolution is 19200,
		// and the image bytes are saved under the file's path and modified time.
		ScreenDriver.tap(grid(), 0);
		GridData gd = waitForThumbnail(0);
		assertNotNull(gd.draw);
		assertEquals(160L * 120L, gd.fileResolution);
		ItemInfoDatabaseHelper.ItemInfo info = new ItemInfoDatabaseHelper(controller.get()).getItemInfo(a.getPath(), a.lastModified());
		assertNotNull(info.thumb_img1);
	}

	@Test
	public void aChannelThumbnailIsStoredThenLoaded() throws Exception {
		// The camera channel points at a local file so a thumbnail can be taken from it; VM_Cams
		// then shows it as a CameraItem.
		File source = ScreenDriver.write(new File(root, "cam/live.ts"), 10);
		new ChannelListDatabaseHelper(RuntimeEnvironment.getApplication())
				.addChannel(ChannelListDatabaseHelper.TAB_CAMERAS, "Door", source.getPath(), "", "", 0, 0, "");
		launch(0);
		controller.get().onUpdate(veg.network.mediaplayer.activity.FilterListFragment.ViewMode.VM_Cams);
		Start.idle(200);
		assertTrue(item(0) instanceof CameraItem);
		assertNotNull(waitForThumbnail(0).draw);
		// The channel's record is looked up with date 0, which the database test shows matches
		// whatever date the record was stored with.
		assertNotNull(new ItemInfoDatabaseHelper(controller.get()).getItemInfo(source.getPath(), 0).thumb_img1);

		// the camera is gone now: only the stored thumbnail can show
		source.delete();
		controller.pause().resume();
		// Right after resume the item has no drawable yet; it must arrive later from the stored
		// record.
		assertNull(item(0).draw);
		assertNotNull(waitForThumbnail(0).draw);
	}

	@Test
	public void channelsKeepTheirTabAndNavigateInOrder() throws Exception {
		// Channels added on tab 1 must not show up under TAB_CAMERAS.
		GridAdapter streams = launch(1);
		streams.AddItem("One", "rtsp://example.com/1", "", "", 0, 0, "");
		streams.AddItem("Two", "rtsp://example.com/2", "", "", 0, 0, "");
		streams.AddItem("Three", "rtsp://example.com/3", "", "", 0, 0, "");
		assertEquals(3, streams.getCount());
		assertEquals(0, new ChannelListDatabaseHelper(controller.get()).getChannels(ChannelListDatabaseHelper.TAB_CAMERAS).size());

		// With "Two" selected, next is "Three" and previous is "One"; with the last item selected,
		// next is null, so navigation does not wrap.
		assertTrue(streams.SelectItem(item(1)));
		assertEquals("Three", streams.getNextSelectedItem(0).name);
		assertEquals("One", streams.getPreviousSelectedItem(0).name);
		streams.SelectItem(item(2));
		assertNull(streams.getNextSelectedItem(0));

		// Renaming a channel returns 0 and updates its name; DeleteItem takes the item's id and
		// leaves 2 channels.
		assertEquals(0, streams.RenameItem(item(0), "First"));
		assertEquals("First", item(0).name);
		assertTrue(streams.DeleteItem(item(0).id));
		assertEquals(2, streams.getCount());
	}
}
