package veg.network.mediaplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper subclass that owns the single LIST_ITEM_INFO table; the row identity used by
 * every lookup, update and delete is url.hashCode(), not the id primary key.
 */
public class ItemInfoDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "ItemInfoDatabaseHelper";

	// If you change the database schema, you must increment the database version
	private static final int PREV_DATABASE_VERSION1 = 1;
	private static final int PREV_DATABASE_VERSION2 = 2;
	private static final int PREV_DATABASE_VERSION3 = 3;
	/**
	 * Current schema version handed to the SQLiteOpenHelper constructor; onUpgrade migrates only
	 * from versions 1, 2 and 3 up to this value.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String DATABASE_NAME = "ItemInfoDataBase.db";
	/**
	 * Plain in-memory copy of one table row; getItemInfo fills it and the single-argument
	 * updateOrAddInfo writes it back. It is a non-static inner class, so creating one needs a
	 * helper instance.
	 */
	public class ItemInfo
	{
		/**
		 * Set by getItemInfo to the url.hashCode() it searched for; -1 from the constructor means
		 * not loaded from the table.
		 */
		public int hash;
		public String name;
		public String url;
		public String tag;
		public String category;
		public String user;
		public String password;
		/**
		 * Written to and read from the flag_favarite column.
		 */
		public int isFavarite;
		public String lang;
		public String lang_code;
		public String country;
		public String country_code;
		/**
		 * -1 from the constructor marks no stored position, while getItemLastPosition returns 0
		 * when nothing is found.
		 */
		public long last_viewed_position;

		/**
		 * When non-zero and passed to getItemInfo, it must match the stored value exactly for the
		 * row to be returned.
		 */
		public long last_modify_date;

		public int thumb_width;
		public int thumb_height;
		/**
		 * Raw BLOB bytes of up to five thumbnails, null when absent; sized by thumb_width and
		 * thumb_height.
		 */
		public byte[] thumb_img1;
		public byte[] thumb_img2;
		public byte[] thumb_img3;
		public byte[] thumb_img4;
		public byte[] thumb_img5;

		/**
		 * Bit 0 is the bit isNotViewedItemExistForFolderHash tests on each row of a folder.
		 */
		public int flags; 
		/**
		 * Hash of the parent path string, stored in the folder_path column; setRenameUrl derives
		 * it from the text before the last '/'.
		 */
		public int folder_path_hash; 

		public String additional_info;

        public long last_time_playback;
        public long resolution;
        /**
         * The three selection values map to select_r, select_a and select_s, which
         * setItemSelectedV and getItemSelectedV address as param 0, 1 and 2; -1 is the unset value
         * here and the error value of getItemSelectedV.
         */
        public int selectR;
        public int selectA;
        public int selectS;

		/**
		 * Gives every String an empty value and every id-like number -1 so a fresh object can be
		 * passed to updateOrAddInfo without nulls in its text fields.
		 */
		public ItemInfo()
		{
			hash = -1;
			name = "";
			url = "";
			tag = "";
			category = "";
			user = "";
			password = "";
			isFavarite = 0;
			lang = "";
			lang_code = "";
			country = "";
			country_code = "";
			last_viewed_position = -1;
			last_modify_date = 0;
			thumb_width = 0;
			thumb_height = 0;
			thumb_img1 = null;
			thumb_img2 = null;
			thumb_img3 = null;
			thumb_img4 = null;
			thumb_img5 = null;
			flags = 0; 
			folder_path_hash = -1; 
			additional_info = "";
			last_time_playback = 0;
			resolution = 0; 
			selectR = -1;
			selectA = -1;
			selectS = -1;
		}
		/**
		 * Builds one line with every field for logging; the byte arrays are appended through
		 * Object.toString, so only their type and identity hash appear, not their contents.
		 */
		@Override
		public String toString() {
			return new StringBuffer()
			.append("hash: ")
			.append(hash)
			.append(" name: ")
			.append(name)
			.append(" url: ")
			.append(url)
			.append(" tag: ")
			.append(tag)
			.append(" category: ")
			.append(category)
			.append(" user: ")
			.append(user)
			.append(" password: ")
			.append(password)
			.append(" isFavarite: ")
			.append(isFavarite)
			.append(" lang: ")
			.append(lang)
			.append(" lang_code: ")
			.append(lang_code)
			.append(" country: ")
			.append(country)
			.append(" country_code: ")
			.append(country_code)
			.append(" last_viewed_position: ")
			.append(last_viewed_position)
			.append(" last_modify_date: ")
			.append(last_modify_date)
			.append(" thumb_width: ")
			.append(thumb_width)
			.append(" thumb_height: ")
			.append(thumb_height)
			.append(" thumb_img1: ")
			.append(thumb_img1)
			.append(" thumb_img2: ")
			.append(thumb_img2)
			.append(" thumb_img3: ")
			.append(thumb_img3)
			.append(" thumb_img4: ")
			.append(thumb_img4)
			.append(" thumb_img5: ")
			.append(thumb_img5)
			.append(" flags: ")
			.append(flags)
			.append(" folder_path_hash: ")
			.append(folder_path_hash)
			.append(" additional_info: ")
			.append(additional_info)
		    .append(" last_time_playback: ")
		    .append(last_time_playback)
		    .append(" resolution: ")
		    .append(resolution)
		    .append(" selectR: ")
		    .append(selectR)
		    .append(" selectA: ")
		    .append(selectA)
		    .append(" selectS: ")
		    .append(selectS)
			.toString();
		}

	}
	
	/**
	 * Opens nothing yet; the database file is created or migrated on the first getReadableDatabase
	 * or getWritableDatabase call made by the methods below.
	 */
	public ItemInfoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Runs on every open, after any create or migration, so these settings apply to each
	 * connection the helper hands out.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// trade durability for speed: no sync, no journal, temp data in memory
		Cursor crs  = db.rawQuery("PRAGMA synchronous = OFF;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA journal_mode = OFF;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA temp_store = MEMORY;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA count_changes = OFF;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA PAGE_SIZE = 4096;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA default_cache_size=700000;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA cache_size=700000;", null);
		crs.close();
		crs  = db.rawQuery("PRAGMA read_uncommitted = true;", null);
		crs.close();
		// synchronous and read_uncommitted are set a second time through execSQL, which runs the
		// statement without producing a Cursor.
		db.execSQL("PRAGMA synchronous = OFF;");
		db.execSQL("PRAGMA read_uncommitted = true;");
		db.setLockingEnabled(false);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The hash column carries UNIQUE ON CONFLICT REPLACE, so an insert with an existing hash
		// replaces that row instead of failing; name is NOT NULL, every other column may be null.
		db.execSQL("CREATE TABLE LIST_ITEM_INFO (id INTEGER PRIMARY KEY,hash INTEGER,name TEXT NOT NULL,url TEXT,tag TEXT,category TEXT,user TEXT,password TEXT,flag_favarite INTEGER,lang TEXT,language_code TEXT,country TEXT,country_code TEXT,last_viewed_position LONG,last_modify_date LONG,thumb_width INTEGER,thumb_height INTEGER,thumb_img1 BLOB,thumb_img2 BLOB,thumb_img3 BLOB,thumb_img4 BLOB,thumb_img5 BLOB,additional_information TEXT,flags INTEGER,folder_path INTEGER,last_time_playback LONG,resolution LONG,select_r INTEGER,select_a INTEGER,select_s INTEGER, UNIQUE(hash) ON CONFLICT REPLACE)");
	};
	/**
	 * Handles both directions: onDowngrade forwards here, so the first branch covers old > new by
	 * dropping and recreating the table, losing all stored rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade: old-"+oldVersion+", new-"+newVersion);
		// oldVersion > 0 excludes a brand-new database, for which onCreate is used instead.
		if (oldVersion > 0 && oldVersion > newVersion) {
			db.execSQL("DROP TABLE IF EXISTS LIST_ITEM_INFO");
			onCreate(db);
		}
		else if(oldVersion == PREV_DATABASE_VERSION1 && newVersion == DATABASE_VERSION) {
		    db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN flags  INTEGER");
		    db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN folder_path  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN last_time_playback  LONG");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN resolution  LONG");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_r  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_a  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_s  INTEGER");
		}
		else if(oldVersion == PREV_DATABASE_VERSION2 && newVersion == DATABASE_VERSION) {
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN last_time_playback  LONG");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN resolution  LONG");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_r  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_a  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_s  INTEGER");
		}
        else if(oldVersion == PREV_DATABASE_VERSION3 && newVersion == DATABASE_VERSION) {
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_r  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_a  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_s  INTEGER");
        }
    }
    /**
     * Forwards to onUpgrade, where oldVersion > newVersion always takes the drop-and-recreate
     * branch.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the number of rows via DatabaseUtils.queryNumEntries, or 0 when the database cannot
     * be opened or the count fails, so 0 does not by itself mean an empty table.
     */
    public long getCount() {
    	long res = 0;
	    try {
			SQLiteDatabase db = getReadableDatabase();
			res = DatabaseUtils.queryNumEntries(db, "LIST_ITEM_INFO");
    	} catch (SQLiteCantOpenDatabaseException e) {
    	} catch (SQLiteException e) {
    	}
        return res;
    }

	/**
	 * Rejects a null object or a null or empty url with false before delegating, which keeps the
	 * url.hashCode() in the long overload from seeing null.
	 */
	public synchronized boolean updateOrAddInfo(ItemInfo info) {
		if(info == null)
			return false;
		if(info.url == null || info.url.isEmpty())
			return false;
		return updateOrAddInfo(info.name,
				info.url,
				info.tag,
				info.category,
				info.user,
				info.password,
				info.isFavarite,
				info.lang,
				info.lang_code,
				info.country,
				info.country_code,
				info.last_viewed_position,
				info.last_modify_date,
				info.thumb_width,
				info.thumb_height,
				info.thumb_img1,
				info.thumb_img2,
				info.thumb_img3,
				info.thumb_img4,
				info.thumb_img5,
				info.additional_info,
				info.flags, 
				info.folder_path_hash,
                info.last_time_playback,
                info.resolution,
                info.selectR,
                info.selectA,
                info.selectS
                );
	}

	/**
	 * Writes a whole row: it tries an UPDATE on the row whose hash equals url.hashCode() and, when
	 * no row matched, INSERTs the same values. The caller must supply a non-null url; a null one
	 * throws NullPointerException at hashCode, outside the SQLiteException catch.
	 */
	public synchronized boolean updateOrAddInfo(String name,
			String url,
			String tag,
			String category,
			String user,
			String password,
			int isFavarite,
			String lang,
			String lang_code,
			String country,
			String country_code,
			long last_viewed_position,
			long last_modify_date,
			int thumb_width,
			int thumb_height,
			byte[] thumb_img1,
			byte[] thumb_img2,
			byte[] thumb_img3,
			byte[] thumb_img4,
			byte[] thumb_img5,
			String additional_info,
			int flags, 
			int folder_path_hash,
            long last_time_playback,
            long resolution,
            int selectR,
            int selectA,
            int selectS
			) {
		try {
			// The hash is the only key used to find the row, so two different URLs with equal
			// hashCode values share one row and overwrite each other.
			int hash = url.hashCode();

			SQLiteDatabase db = this.getWritableDatabase();

			final ContentValues mNewValues = new ContentValues();

			mNewValues.put("hash", hash);
			mNewValues.put("name", name);
			mNewValues.put("url", url);
			mNewValues.put("tag", tag);
			mNewValues.put("category", category);
			mNewValues.put("user", user);
			mNewValues.put("password", password);
			mNewValues.put("flag_favarite", isFavarite);
			mNewValues.put("lang", lang);
			mNewValues.put("language_code", lang_code);
			mNewValues.put("country", country);
			mNewValues.put("country_code", country_code);
			mNewValues.put("last_viewed_position", last_viewed_position);
			mNewValues.put("last_modify_date", last_modify_date);
			mNewValues.put("thumb_width", thumb_width);
			mNewValues.put("thumb_height", thumb_height);
			mNewValues.put("thumb_img1", thumb_img1);
			mNewValues.put("thumb_img2", thumb_img2);
			mNewValues.put("thumb_img3", thumb_img3);
			mNewValues.put("thumb_img4", thumb_img4);
			mNewValues.put("thumb_img5", thumb_img5);
			mNewValues.put("additional_information", additional_info);
			mNewValues.put("flags", flags);
			mNewValues.put("folder_path", folder_path_hash);
			mNewValues.put("last_time_playback", last_time_playback);
			mNewValues.put("resolution", resolution);
			mNewValues.put("select_r", selectR);
			mNewValues.put("select_a", selectA);
			mNewValues.put("select_s", selectS);

			String where = "hash = ? ";
			// The int hash is bound as a decimal string, for example -1234 becomes "-1234", which
			// SQLite compares against the INTEGER column.
			String[] whereArgs = {""+hash};
			int count = db.update("LIST_ITEM_INFO",  // table name
					mNewValues,  // the columns to update
					where,  // the column for the WHERE clause
					whereArgs  // the values for the WHERE clause
					);
			// Zero updated rows means no row with this hash exists yet; the insert then adds it,
			// and the UNIQUE(hash) REPLACE rule keeps hashes unique.
			if(count == 0)
				db.insert("LIST_ITEM_INFO", ItemInfoTable.COLUMN_NAME_NULLABLE, mNewValues);
			// true means no SQLiteException reached this method; the row id returned by insert is
			// not examined.
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}

	/**
	 * Loads the full row for url into a new ItemInfo, or returns null when the url is null or
	 * empty, no row matches, or the query throws SQLiteException.
	 */
	public synchronized ItemInfo getItemInfo(String url, long last_modify_date) {
		if(url == null || url.isEmpty()) {
			return null;
		}
		int hash = url.hashCode();

		ItemInfo info = null;
		try {

			SQLiteDatabase db = getReadableDatabase();

			String[] projection = {
					"hash",
					"name",
					"url",
					"tag",
					"category",
					"user",
					"password",
					"flag_favarite",
					"lang",
					"language_code",
					"country",
					"country_code",
					"last_viewed_position",
					"last_modify_date",
					"thumb_width",
					"thumb_height",
					"thumb_img1",
					"thumb_img2",
					"thumb_img3",
					"thumb_img4",
					"thumb_img5",
					"additional_information",
					"flags",
					"folder_path",
                    "last_time_playback",
                    "resolution",
                    "select_r",
                    "select_a",
                    "select_s"
                    };

			// How you want the results sorted in the resulting Cursor
			String sortOrder =
					ItemInfoTable.COLUMN_NAME_UPDATED + " DESC";

			// last_modify_date 0 means match on hash alone; any other value adds an exact date
			// filter. Example: a row stored with date 1000 is returned for 0 or 1000 but not for
			// 2000, so the caller can detect an entry recorded for a different modification date.
			boolean isModify = last_modify_date != 0;

			String selection = "hash = ? ";
			if(isModify)
				selection += " AND last_modify_date = ? ";

			String[] selectionArgs;
			if(isModify) {
				selectionArgs = new String[] { ""+hash, ""+last_modify_date };
			}
			else {
				selectionArgs = new String[] { ""+hash };
			}

			Cursor cursor = db.query(
					"LIST_ITEM_INFO",   		 // The table to query
					projection,                          // The columns to return
					selection,                           // The columns for the WHERE clause
					selectionArgs,                       // The values for the WHERE clause
					null,                                // don't group the rows
					null,                                // don't filter by row groups
					sortOrder                            // The sort order
					);

			// Only the first row of the cursor is read.
			if (cursor.moveToFirst()) {
				info = new ItemInfo();
				// hash comes from the url passed in, not from the hash column.
				info.hash = hash;

				info.name = cursor.getString(cursor.getColumnIndex("name"));
				info.url = cursor.getString(cursor.getColumnIndex("url"));
				info.tag = cursor.getString(cursor.getColumnIndex("tag"));
				info.category = cursor.getString(cursor.getColumnIndex("category"));
				info.user = cursor.getString(cursor.getColumnIndex("user"));
				info.password = cursor.getString(cursor.getColumnIndex("password"));
				info.isFavarite = cursor.getInt(cursor.getColumnIndex("flag_favarite"));
				info.lang = cursor.getString(cursor.getColumnIndex("lang"));
				info.lang_code = cursor.getString(cursor.getColumnIndex("language_code"));
				info.country = cursor.getString(cursor.getColumnIndex("country"));
				info.country_code = cursor.getString(cursor.getColumnIndex("country_code"));
				info.last_viewed_position = cursor.getLong(cursor.getColumnIndex("last_viewed_position"));
				info.last_modify_date = cursor.getLong(cursor.getColumnIndex("last_modify_date"));
				info.thumb_width = cursor.getInt(cursor.getColumnIndex("thumb_width"));
				info.thumb_height = cursor.getInt(cursor.getColumnIndex("thumb_height"));
				info.thumb_img1 = cursor.getBlob(cursor.getColumnIndex("thumb_img1"));
				info.thumb_img2 = cursor.getBlob(cursor.getColumnIndex("thumb_img2"));
				info.thumb_img3 = cursor.getBlob(cursor.getColumnIndex("thumb_img3"));
				info.thumb_img4 = cursor.getBlob(cursor.getColumnIndex("thumb_img4"));
				info.thumb_img5 = cursor.getBlob(cursor.getColumnIndex("thumb_img5"));
				info.additional_info = cursor.getString(cursor.getColumnIndex("additional_information"));
				info.flags = cursor.getInt(cursor.getColumnIndex("flags"));
				info.folder_path_hash = cursor.getInt(cursor.getColumnIndex("folder_path"));

                info.last_time_playback = cursor.getLong(cursor.getColumnIndex("last_time_playback"));
                info.resolution = cursor.getLong(cursor.getColumnIndex("resolution"));
                // Columns added by a migration may hold NULL on older rows; what getInt and
                // getLong return for NULL is decided by the Cursor implementation, not by this
                // method.
                info.selectR = cursor.getInt(cursor.getColumnIndex("select_r"));
                info.selectA = cursor.getInt(cursor.getColumnIndex("select_a"));
                info.selectS = cursor.getInt(cursor.getColumnIndex("select_s"));
			} 
			cursor.close();
		} catch (SQLiteException e) {
		}
		return info;
	}

	/**
	 * Overwrites only last_viewed_position on the row for url; returns true even when no row has
	 * this hash, because the update count is not looked at. It never inserts a row.
	 */
	public synchronized boolean setItemLastPosition(String url, long last_viewed_position) {
		if(url == null || url.isEmpty()) {
			return false;
		}
		int hash = url.hashCode();

		boolean res = true;
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			final ContentValues mNewValues = new ContentValues();

			mNewValues.put("last_viewed_position", last_viewed_position);

			String where = "hash = ? ";
			String[] whereArgs = {""+hash};
			db.update("LIST_ITEM_INFO",  // table name
					mNewValues,  // the columns to update
					where,  // the column for the WHERE clause
					whereArgs  // the values for the WHERE clause
					);
		} catch (SQLiteException e) {
			res = false;
		}
		return res;
	}

	/**
	 * Returns the stored last_viewed_position, or 0 for a null or empty url, a missing row or an
	 * SQLiteException.
	 */
	public synchronized long getItemLastPosition(String url) {
		if(url == null || url.isEmpty()) {
			return 0;
		}
		int hash = url.hashCode();

		long last_viewed_position = 0;
		try {

			SQLiteDatabase db = getReadableDatabase();

			String[] projection = {
					"last_viewed_position",
			};

			String selection = "hash = ? ";

			String[] selectionArgs = new String[1];
			selectionArgs[0] = ""+hash;

			Cursor cursor = db.query(
					"LIST_ITEM_INFO",   		 // The table to query
					projection,                          // The columns to return
					selection,                           // The columns for the WHERE clause
					selectionArgs,                       // The values for the WHERE clause
					null,                                // don't group the rows
					null,                                // don't filter by row groups
					null                                 // The sort order
					);

			if (cursor.moveToFirst()) {
				last_viewed_position = cursor.getLong(cursor.getColumnIndex("last_viewed_position"));
			} 
			cursor.close();
		} catch (SQLiteException e) {
		}
		return last_viewed_position;
	}

    /**
     * Same pattern as setItemLastPosition but for last_time_playback: updates an existing row only
     * and returns true unless an SQLiteException occurs.
     */
    public synchronized boolean setItemLastTimePlayback(String url, long last_time_playback) {
        if(url == null || url.isEmpty()) {
            return false;
        }
        int hash = url.hashCode();

        boolean res = true;
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            final ContentValues mNewValues = new ContentValues();

            mNewValues.put("last_time_playback", last_time_playback);

            String where = "hash = ? ";
            String[] whereArgs = {""+hash};
            db.update("LIST_ITEM_INFO",  // table name
                    mNewValues,  // the columns to update
                    where,  // the column for the WHERE clause
                    whereArgs  // the values for the WHERE clause
            );
        } catch (SQLiteException e) {
            res = false;
        }
        return res;
    }

    /**
     * Returns last_time_playback for url, falling back to 0 for bad input, a missing row or an
     * SQLiteException.
     */
    public synchronized long getItemLastTimePlayback(String url) {
        if(url == null || url.isEmpty()) {
            return 0;
        }
        int hash = url.hashCode();

        long last_time_playback = 0;
        try {

            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "last_time_playback",
            };

            String selection = "hash = ? ";

            String[] selectionArgs = new String[1];
            selectionArgs[0] = ""+hash;

            Cursor cursor = db.query(
                    "LIST_ITEM_INFO",   		 // The table to query
                    projection,                          // The columns to return
                    selection,                           // The columns for the WHERE clause
                    selectionArgs,                       // The values for the WHERE clause
                    null,                                // don't group the rows
                    null,                                // don't filter by row groups
                    null                                 // The sort order
            );

            if (cursor.moveToFirst()) {
                last_time_playback = cursor.getLong(cursor.getColumnIndex("last_time_playback"));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return last_time_playback;
    }

    /**
     * Stores value in one of the three selection columns chosen by param; out-of-range param or an
     * empty url returns false before touching the database.
     */
    public synchronized boolean setItemSelectedV(String url, int param, int value) {
        if(url == null || url.isEmpty()) {
            return false;
        }
        if(param < 0 || param > 2) {
            return false;
        }
        String col;
        // Mapping: 1 to select_a, 2 to select_s; after the range check only 0 reaches default, so
        // 0 means select_r.
        switch(param) {
            case 1:
                col = "select_a";
                break;
            case 2:
                col = "select_s";
                break;
            default:
                col = "select_r";
                break;
        }

        int hash = url.hashCode();

        boolean res = true;
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            final ContentValues mNewValues = new ContentValues();

            mNewValues.put(col, value);

            String where = "hash = ? ";
            String[] whereArgs = {""+hash};
            db.update("LIST_ITEM_INFO",  // table name
                    mNewValues,  // the columns to update
                    where,  // the column for the WHERE clause
                    whereArgs  // the values for the WHERE clause
            );
        } catch (SQLiteException e) {
            res = false;
        }
        return res;
    }

    /**
     * Reads the selection column chosen by param with the same 0/1/2 mapping as setItemSelectedV;
     * -1 is returned for invalid input, a missing row or an SQLiteException, so a stored -1 cannot
     * be told apart from these.
     */
    public synchronized int getItemSelectedV(String url, int param) {
        if(url == null || url.isEmpty()) {
            return -1;
        }
        if(param < 0 || param > 2) {
            return -1;
        }
        String col;
        switch(param) {
            case 1:
                col = "select_a";
                break;
            case 2:
                col = "select_s";
                break;
            default:
                col = "select_r";
                break;
        }

        int hash = url.hashCode();

        int ret = -1;
        try {

            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    col,
            };

            String selection = "hash = ? ";

            String[] selectionArgs = new String[1];
            selectionArgs[0] = ""+hash;

            Cursor cursor = db.query(
                    "LIST_ITEM_INFO",   		 // The table to query
                    projection,                          // The columns to return
                    selection,                           // The columns for the WHERE clause
                    selectionArgs,                       // The values for the WHERE clause
                    null,                                // don't group the rows
                    null,                                // don't filter by row groups
                    null                                 // The sort order
            );

            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex(col));
            }
            cursor.close();
        } catch (SQLiteException e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Updates only the resolution column of the row for url; never inserts, and reports false only
     * on SQLiteException.
     */
    public synchronized boolean setItemResolution(String url, long resolution) {
        if(url == null || url.isEmpty()) {
            return false;
        }
        int hash = url.hashCode();

        boolean res = true;
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            final ContentValues mNewValues = new ContentValues();

            mNewValues.put("resolution", resolution);

            String where = "hash = ? ";
            String[] whereArgs = {""+hash};
            db.update("LIST_ITEM_INFO",  // table name
                    mNewValues,  // the columns to update
                    where,  // the column for the WHERE clause
                    whereArgs  // the values for the WHERE clause
            );
        } catch (SQLiteException e) {
            res = false;
        }
        return res;
    }

    /**
     * Returns the stored resolution, or 0 for a null or empty url, no matching row or an
     * SQLiteException.
     */
    public synchronized long getItemResolution(String url) {
        if(url == null || url.isEmpty()) {
            return 0;
        }
        int hash = url.hashCode();

        long resolution = 0;
        try {

            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    "resolution",
            };

            String selection = "hash = ? ";

            String[] selectionArgs = new String[1];
            selectionArgs[0] = ""+hash;

            Cursor cursor = db.query(
                    "LIST_ITEM_INFO",   		 // The table to query
                    projection,                          // The columns to return
                    selection,                           // The columns for the WHERE clause
                    selectionArgs,                       // The values for the WHERE clause
                    null,                                // don't group the rows
                    null,                                // don't filter by row groups
                    null                                 // The sort order
            );

            if (cursor.moveToFirst()) {
                resolution = cursor.getLong(cursor.getColumnIndex("resolution"));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return resolution;
    }

	/**
	 * Replaces the whole flags value rather than setting single bits; a caller that wants to
	 * change one bit must read it with getItemFlags first and write back the combined value.
	 */
	public synchronized boolean setItemFlags(String url, int newFlags) {
		if(url == null || url.isEmpty()) {
			return false;
		}
		int hash = url.hashCode();

		boolean res = true;
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			final ContentValues mNewValues = new ContentValues();

			mNewValues.put("flags", newFlags);

			String where = "hash = ? ";
			String[] whereArgs = {""+hash};
			db.update("LIST_ITEM_INFO",  // table name
					mNewValues,  // the columns to update
					where,  // the column for the WHERE clause
					whereArgs  // the values for the WHERE clause
					);
		} catch (SQLiteException e) {
			res = false;
		}
		return res;
	}

	/**
	 * Returns the flags column for url, or 0 when the url is empty, no row exists or the query
	 * fails.
	 */
	public synchronized int getItemFlags(String url) {
		int newFlags = 0;
		if(url == null || url.isEmpty()) {
			return newFlags;
		}
		int hash = url.hashCode();

		try {

			SQLiteDatabase db = getReadableDatabase();

			String[] projection = {
					"flags",
			};

			String selection = "hash = ? ";

			String[] selectionArgs = new String[1];
			selectionArgs[0] = ""+hash;

			Cursor cursor = db.query(
					"LIST_ITEM_INFO",   		 // The table to query
					projection,                          // The columns to return
					selection,                           // The columns for the WHERE clause
					selectionArgs,                       // The values for the WHERE clause
					null,                                // don't group the rows
					null,                                // don't filter by row groups
					null                                 // The sort order
					);

			if (cursor.moveToFirst()) {
				newFlags = cursor.getInt(cursor.getColumnIndex("flags"));
			} 
			cursor.close();
		} catch (SQLiteException e) {
		}
		return newFlags;
	}

	/**
	 * Answers whether any row whose folder_path equals folder_path.hashCode() lacks bit 0 in
	 * flags. A null or empty path, an SQLiteException, or a folder with no rows all yield true,
	 * the last because flags stays 0.
	 */
	public synchronized boolean isNotViewedItemExistForFolderHash(String folder_path) {
		if(folder_path == null || folder_path.isEmpty()) {
			return true;
		}
		int folder_hash = folder_path.hashCode();

		boolean res = true;
		try {

			SQLiteDatabase db = getReadableDatabase();

			String[] projection = {
					"flags",
			};

			String selection = "folder_path = ? ";
			String[] selectionArgs = { ""+folder_hash };

			// fetch all files which belongs to current folder
			Cursor cursor = db.query(
					"LIST_ITEM_INFO",   		 // The table to query
					projection,                          // The columns to return
					selection,                           // The columns for the WHERE clause
					selectionArgs,                       // The values for the WHERE clause
					null,                                // don't group the rows
					null,                                // don't filter by row groups
					null                                 // The sort order
					);

			// stop at the first item without the viewed bit
			int flags = 0;
			// The loop ends at the first row without bit 0 or after the last row. Example: flags
			// 1, 3, 0 stops on 0 and gives true; flags 1, 3 runs out of rows with flags 3 and
			// gives false.
			if (cursor.moveToFirst()) { 
				do {
					flags = cursor.getInt(cursor.getColumnIndex("flags"));
				}while((flags & 1) == 1 && cursor.moveToNext());
			} 
			cursor.close();
			// Decided from the last flags value read, which has bit 0 clear only if the loop
			// stopped early or the folder had no rows.
			res = (flags & 1) != 1;
		} catch (SQLiteException e) {
		}
		return res;
	}

	/**
	 * Moves an entry from url_prev to url_new by rewriting hash, url and, when derivable,
	 * folder_path on the row found by the old hash; other columns keep their values. A missing old
	 * row leaves the table unchanged and still returns true.
	 */
	public synchronized boolean setRenameUrl(String url_prev, String url_new) {
		if(url_prev == null || url_prev.isEmpty()) {
			return false;
		}
		if(url_new == null || url_new.isEmpty()) {
			return false;
		}
		int hash_prev = url_prev.hashCode();

		int hash_new = url_new.hashCode();
		// Parent path is everything before the last '/'. Example: "/sdcard/Movies/a.mp4" gives
		// "/sdcard/Movies"; "/a.mp4" gives "", so folder_path is left untouched. A url_new with no
		// '/' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException, which the SQLiteException catch does not cover.
		String  fileBasePath = url_new.substring(0, url_new.lastIndexOf("/"));
		int folder_path_hash = 0;
		if(fileBasePath != null && !fileBasePath.isEmpty())
			folder_path_hash = fileBasePath.hashCode();

		boolean res = true;
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			final ContentValues mNewValues = new ContentValues();

			mNewValues.put("hash", hash_new);
			mNewValues.put("url", url_new);
			// 0 is the marker for no parent path, so a parent whose hashCode is exactly 0 is also
			// skipped.
			if(folder_path_hash != 0)
				mNewValues.put("folder_path", folder_path_hash);

			String where = "hash = ? ";
			String[] whereArgs = {""+hash_prev};
			db.update("LIST_ITEM_INFO",  // table name
					mNewValues,  // the columns to update
					where,  // the column for the WHERE clause
					whereArgs  // the values for the WHERE clause
					);
		} catch (SQLiteException e) {
			res = false;
		}
		return res;
	}

	/**
	 * Deletes the row whose hash equals url.hashCode(); returns true when no exception occurs,
	 * whether or not a row existed.
	 */
	public synchronized boolean setDeleteUrl(String url) {
		if(url == null || url.isEmpty()) {
			return false;
		}
		int hash = url.hashCode();

		boolean res = true;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String where = "hash = ? ";
			String[] whereArgs = {""+hash};
			db.delete("LIST_ITEM_INFO",  // table name
					where,  // the column for the WHERE clause
					whereArgs  // the values for the WHERE clause
					);
		} catch (SQLiteException e) {
			res = false;
		}
		return res;
	}
}
