/*
 * Tests the two SQLite helpers directly on the application context: item info is found by url,
 * modified date and folder hash, and channels are kept apart by tab.
 */
package veg.network.mediaplayer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoDatabaseHelperTest {

	@Test
	public void storedInfoIsFoundByUrlAndDateAndFolder() {
		ItemInfoDatabaseHelper db = new ItemInfoDatabaseHelper(RuntimeEnvironment.getApplication());
		// ItemInfo is an inner class, so it is created through the helper instance;
		// folder_path_hash is the String hashCode of the folder path, the same path later passed
		// to isNotViewedItemExistForFolderHash.
		ItemInfoDatabaseHelper.ItemInfo info = db.new ItemInfo();
		info.url = "/m/Movies/a.mp4";
		info.name = "a.mp4";
		info.last_modify_date = 42;
		info.folder_path_hash = "/m/Movies".hashCode();
		info.thumb_img1 = new byte[] { 1, 2, 3 };
		assertTrue(db.updateOrAddInfo(info));

		// A date of 0 finds the record whatever its stored date; any other date must match
		// exactly, so 42 finds it and 43 does not.
		ItemInfoDatabaseHelper.ItemInfo read = db.getItemInfo("/m/Movies/a.mp4", 0);
		assertNotNull(read);
		assertEquals(3, read.thumb_img1.length);
		assertNotNull(db.getItemInfo("/m/Movies/a.mp4", 42));
		assertNull("another date is another file", db.getItemInfo("/m/Movies/a.mp4", 43));

		// A new record counts as not viewed; after flags are set to 1, the folder has no unviewed
		// item left.
		assertTrue(db.isNotViewedItemExistForFolderHash("/m/Movies"));
		db.setItemFlags("/m/Movies/a.mp4", 1);
		assertFalse(db.isNotViewedItemExistForFolderHash("/m/Movies"));
	}

	@Test
	public void channelsBelongToOneTab() {
		ChannelListDatabaseHelper db = new ChannelListDatabaseHelper(RuntimeEnvironment.getApplication());
		long cam = db.addChannel(ChannelListDatabaseHelper.TAB_CAMERAS, "Door", "rtsp://example.com/door", "u", "p", 0, 0, "");
		// The apostrophe checks that a name containing a quote is stored and read back intact.
		db.addChannel(ChannelListDatabaseHelper.TAB_STREAMS, "Radio's", "rtsp://example.com/radio", "", "", 0, 0, "");
		assertEquals(1, db.getChannels(ChannelListDatabaseHelper.TAB_CAMERAS).size());
		assertEquals("Radio's", db.getChannels(ChannelListDatabaseHelper.TAB_STREAMS).get(0).name);

		assertTrue(db.updateChannel(cam, "Gate", "rtsp://example.com/gate", "u", "p", 0, 0, ""));
		ChannelListDatabaseHelper.Channel ch = db.getChannels(ChannelListDatabaseHelper.TAB_CAMERAS).get(0);
		assertEquals("Gate", ch.name);
		assertEquals("u", ch.user);
		// Deleting returns true once, then false for an id that is already gone.
		assertTrue(db.deleteChannel(cam));
		assertFalse(db.deleteChannel(cam));
		assertEquals(0, db.getChannels(ChannelListDatabaseHelper.TAB_CAMERAS).size());
	}
}
