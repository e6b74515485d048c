/*
 * Stores channels in one SQLite table, which SQLiteOpenHelper creates on the first open of the
 * database. Each row carries a tab number. getChannels reads one tab's rows in id order;
 * addChannel inserts a row under a tab; updateChannel and deleteChannel address a row by the id
 * that getChannels returns. The shared values helper fills the same seven columns for both insert
 * and update, so an update never moves a channel to another tab.
 */
package veg.network.mediaplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved channels, each kept with the channel tab (streams or cameras) that holds it.
 */
public class ChannelListDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Values of the tab column. getChannels matches on them exactly, so a channel added under one
	 * tab never shows under the other.
	 */
	public static final int TAB_STREAMS = 0;
	public static final int TAB_CAMERAS = 1;

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the platform call onUpgrade on an existing
	 * database file.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "ChannelList.db";
	private static final String TABLE = "CHANNEL_LIST";

	/**
	 * One row as getChannels reads it; id is the table's AUTOINCREMENT key and is separate from
	 * the channel_id column.
	 */
	public static class Channel {
		public long id;
		public String name;
		public String url;
		public String user;
		public String password;
		public int channel_id;
		public int preview;
		public String image_file;
	}

	public ChannelListDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, ids of deleted rows are not given out again, so ordering by id is
		// insert order. name is NOT NULL, so an insert with a null name fails and addChannel
		// returns -1.
		db.execSQL("CREATE TABLE CHANNEL_LIST (id INTEGER PRIMARY KEY AUTOINCREMENT, tab INTEGER NOT NULL, name TEXT NOT NULL, url TEXT, user TEXT, password TEXT, channel_id INTEGER, preview INTEGER, image_file TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Channel> getChannels(int tab) {
		List<Channel> list = new ArrayList<Channel>();
		// The tab is bound as a text parameter from String.valueOf; ordering by id returns the
		// channels in the order they were added.
		Cursor c = getReadableDatabase().query(TABLE, null, "tab = ?", new String[] { String.valueOf(tab) }, null, null, "id");
		// A tab with no rows yields an empty list, never null.
		while (c.moveToNext()) {
			Channel ch = new Channel();
			ch.id = c.getLong(c.getColumnIndexOrThrow("id"));
			ch.name = c.getString(c.getColumnIndexOrThrow("name"));
			ch.url = c.getString(c.getColumnIndexOrThrow("url"));
			ch.user = c.getString(c.getColumnIndexOrThrow("user"));
			ch.password = c.getString(c.getColumnIndexOrThrow("password"));
			ch.channel_id = c.getInt(c.getColumnIndexOrThrow("channel_id"));
			ch.preview = c.getInt(c.getColumnIndexOrThrow("preview"));
			ch.image_file = c.getString(c.getColumnIndexOrThrow("image_file"));
			list.add(ch);
		}
		c.close();
		return list;
	}

	/** Returns the new channel's id, or -1 when it was not stored. */
	public long addChannel(int tab, String name, String url, String user, String password, int channel_id, int preview, String image_file) {
		ContentValues v = values(name, url, user, password, channel_id, preview, image_file);
		// The tab is put only here and not in values(), so updateChannel leaves a row's tab
		// unchanged.
		v.put("tab", tab);
		return getWritableDatabase().insert(TABLE, null, v);
	}

	public boolean updateChannel(long id, String name, String url, String user, String password, int channel_id, int preview, String image_file) {
		ContentValues v = values(name, url, user, password, channel_id, preview, image_file);
		// True only when a row with that id existed; an unknown id changes nothing and gives
		// false, and deleteChannel below behaves the same.
		return getWritableDatabase().update(TABLE, v, "id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean deleteChannel(long id) {
		return getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * The keys must match the column names in onCreate; a null String argument is stored as SQL
	 * NULL.
	 */
	private static ContentValues values(String name, String url, String user, String password, int channel_id, int preview, String image_file) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("url", url);
		v.put("user", user);
		v.put("password", password);
		v.put("channel_id", channel_id);
		v.put("preview", preview);
		v.put("image_file", image_file);
		return v;
	}
}
