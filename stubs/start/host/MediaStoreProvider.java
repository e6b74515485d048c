/*
 * Stand-in for the device's media store, which Robolectric does not have: a ContentProvider for
 * authority "media" over one SQLite table, answering the video, audio and files URIs of the
 * external volume, and their /<id> forms. A files-URI row's media type follows its MIME type, and
 * M3U lists are playlists, as on a device. An insert of a path already present returns null, as
 * the media store does. The tests and the start register it with Robolectric.setupContentProvider.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                        + "title TEXT, mime_type TEXT, media_type INTEGER, duration TEXT, resolution TEXT, date_added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media type a URI stands for: video, audio, or -1 for the files URI (every row). */
    private static int mediaType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 3 && seg.get(1).equals("video"))
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (seg.size() >= 3 && seg.get(1).equals("audio"))
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        if (seg.size() >= 2 && seg.get(1).equals("file"))
            return -1;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String idOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String last = seg.get(seg.size() - 1);
        return last.matches("\\d+") ? last : null;
    }

    /** The caller's selection narrowed to the URI's media type and id, with the args to bind. */
    private static String where(Uri uri, String selection, String[] args, List<String> bound) {
        StringBuilder sb = new StringBuilder("1");
        int type = mediaType(uri);
        if (type != -1) {
            sb.append(" AND media_type = ?");
            bound.add(String.valueOf(type));
        }
        String id = idOf(uri);
        if (id != null) {
            sb.append(" AND _id = ?");
            bound.add(id);
        }
        if (selection != null && !selection.isEmpty())
            sb.append(" AND (").append(selection).append(")");
        if (args != null)
            bound.addAll(java.util.Arrays.asList(args));
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> bound = new java.util.ArrayList<String>();
        String w = where(uri, selection, args, bound);
        return helper.getReadableDatabase().query(TABLE, projection, w, bound.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = mediaType(uri);
        if (type == -1) {
            String mime = v.getAsString("mime_type");
            type = mime == null ? 0 : mime.equals("audio/x-mpegurl") ? MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST
                    : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : 0;
        }
        v.put("media_type", type);
        long id = helper.getWritableDatabase().insert(TABLE, null, v);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> bound = new java.util.ArrayList<String>();
        String w = where(uri, selection, args, bound);
        return helper.getWritableDatabase().update(TABLE, values, w, bound.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> bound = new java.util.ArrayList<String>();
        String w = where(uri, selection, args, bound);
        return helper.getWritableDatabase().delete(TABLE, w, bound.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Registers this stand-in as the media store of the running Robolectric application. */
    public static void register() {
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }
}
