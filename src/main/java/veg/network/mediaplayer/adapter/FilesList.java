/*
 * Builds the file list behind a media grid from Android's MediaStore video table and, when the
 * setting allows, its audio table. The list is held in itemList and can take one of two shapes. In
 * grouped mode each folder that holds media becomes one entry, carrying a summed size, a file
 * count and a playback state. In flat mode each file in one folder, or each file matching a query,
 * gets its own entry. Refresh and the selection methods decide which shape to build.
 * ExtractLinkThumbs runs a pool of tasks that take thumbnails and stream info from the item-info
 * database, or else open each file with Thumbnailer, then redraw the matching row on the UI
 * thread. ScanThread walks the storage tree, registers playable files that MediaStore lacks, and
 * reports back to MainActivity. Deleting and renaming keep the disk, MediaStore and the item-info
 * database in step. Every rebuild and every worker access to itemList locks on itemList itself.
 */
package veg.network.mediaplayer.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;
import veg.network.mediaplayer.util.SupportedFormats;
import veg.network.mediaplayer.util.ThreadPool;

public class FilesList extends GridAdapter {
    public static final String TAG = "FilesList";
    public static final boolean USE_THUMB_ANDROID = false;

    /**
     * Directory most recently listed by fill_list_from_dir, which overwrites it on every call, so
     * a scan or a folder delete leaves it pointing at the last folder that was walked.
     */
    private File mDir = null;
    /**
     * Set once in the constructor; isRootDir compares against it, and fill_list_from_dir falls
     * back to it for null or root input.
     */
    private File mRootDir = null;

    /**
     * Per-url store for playback time, resolution, cached thumbnails, stream info and selections;
     * delete and rename keep its records in step with the disk.
     */
    private ItemInfoDatabaseHelper dbItemInfo = null;

    /**
     * Placeholder images built once in the constructor and handed to every row by Draw; the copy
     * constructor shares these same instances.
     */
    private ShadowImage drawableAudioBlank = null;
    private ShadowImage drawableVideoBlank = null;

    /**
     * Given in dp units and passed through pxFromDp in the constructor before the placeholders are
     * built from them.
     */
    private float shadowRadius = 1;
    private PointF shadowDirection = new PointF(1,1);

    private float thumbWidth = 96;
    private float thumbHeight = 72;

    private StorageDrives stor_drives = null;

    private ExtractLinkThumbs linkExtractor = null;

    /**
     * When true, update also skips items that already have an image_file and a parsed frame rate.
     */
    private boolean is_image_persistent = false;

    /**
     * Recomputed by Refresh: 0 gives a flat list of files and 1 a list of folders; a non-empty
     * query or a parent folder always forces 0.
     */
    private int fileslistGroupBy = 1; // 0 - flat, 1 -tree
    /**
     * Reloaded from SharedSettings each time a list is filled, so getAddAudio reports the value
     * used by the last fill.
     */
    private boolean fileslistAddAudio = false;

    /**
     * Raised by ScanStart and lowered by ScanThread at the end of its run; isScanning needs both
     * this flag and an existing thread object.
     */
    boolean is_scan_running = false;
    ScanThread mScanThread = null;

    /**
     * When set, Refresh lists only this folder's files and ScanThread begins its walk here instead
     * of at the root.
     */
    GridData mParentFolder = null;

    private Context context;

    public int getGroupBy() {
        return fileslistGroupBy;
    }

    public boolean getAddAudio() {
        return fileslistAddAudio;
    }

    public FilesList(Context c, ChannelListDatabaseHelper dbChannelList, ItemInfoDatabaseHelper dbItemInfo,
                     GridAdapterCallback callback, ViewGroup parent) {
        super(c, callback, parent);

        this.context = c;

        stor_drives = new StorageDrives(c);

        this.dbItemInfo = dbItemInfo;

        // The listing root is the folder above DCIM, e.g. "/x/DCIM" gives "/x"; if the platform
        // returns null here, both mDir and mRootDir stay null.
        mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if(mDir != null)
            mDir = mDir.getParentFile();

        stor_drives.update_stor_space();

        mRootDir = mDir;

        // The dp defaults are replaced here by their pxFromDp results, so the ShadowImage
        // placeholders below receive the converted sizes.
        thumbWidth = pxFromDp(thumbWidth);
        thumbHeight = pxFromDp(thumbHeight);

        shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
        shadowRadius = pxFromDp(shadowRadius);

        drawableAudioBlank = new ShadowImage(mContext.getResources(), BitmapFactory.decodeResource(c.getResources(), R.drawable.blank_audio),thumbWidth, thumbHeight, shadowDirection, shadowRadius);
        drawableVideoBlank = new ShadowImage(mContext.getResources(), BitmapFactory.decodeResource(c.getResources(), R.drawable.blank),thumbWidth, thumbHeight, shadowDirection, shadowRadius);
    }

    public FilesList(FilesList f) {
        // Shares the context, database helper, storage list and placeholders with the source and
        // copies its two directories and sizes; only the fields assigned here come from the
        // source.
        super(f.context, f.callback, f.parent);

        this.context = f.context;
        this.dbItemInfo = f.dbItemInfo;
        this.stor_drives = f.stor_drives;

        this.mDir = f.mDir;
        this.mRootDir = f.mRootDir;

        this.thumbWidth = f.thumbWidth;
        this.thumbHeight = f.thumbHeight;

        this.shadowDirection = f.shadowDirection;

        this.drawableAudioBlank = f.drawableAudioBlank;
        this.drawableVideoBlank = f.drawableVideoBlank;
    }

    @Override
    public boolean Draw(Context context, View view, GridData.ContentType type, float icon_width, float icon_height, float shadowRadius, PointF shadowDirection) {
        // Always returns true after showing a placeholder chosen by content type: audio gets the
        // audio blank and every other type gets the video blank.
        ImageView imbThumb = view.findViewById(R.id.document_item);

        imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if(type == GridData.ContentType.Audio)
            imbThumb.setImageDrawable(drawableAudioBlank);
        else
            imbThumb.setImageDrawable(drawableVideoBlank);

        imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return true;
    }

    @Override
    public boolean Load() {
        // Returns false; lists in this class are built by Refresh and the selection methods.
        return false;
    }

    public boolean isScanning() {
        return mScanThread != null && is_scan_running;
    }

    public boolean ScanStart() {
        // Starts only when no scan is running; the same ScanThread object is reused across scans
        // and stopped before each start, and true is returned even when a scan was already
        // running.
        if(!isScanning()) {
            is_scan_running = true;

            if(mScanThread == null)
                mScanThread = new ScanThread();

            mScanThread.stop(-1);

            mScanThread.start();
        }

        return true;
    }

    public void ScanStop() {
        if(isScanning())
            mScanThread.stop(1000);
    }

    public void setParentFolder(GridData parentFolder) {
        mParentFolder = parentFolder;
    }

    public GridData getParentFolder() {
        return mParentFolder;
    }

    @Override
    public boolean Refresh() {
        // Runs under the itemList lock so worker tasks in update cannot index the list while it is
        // cleared and refilled; Sort runs after the lock is released.
        synchronized (itemList) {
            // Close stops thumbnail extraction before the list is rebuilt.
            Close();

            String query = getQuery();
            // Example: a query "cat" gives a flat list of files whose titles contain it, across
            // all folders or only mParentFolder if one is set, whatever the grouping setting says.
            if(query != null && query.length() >= 1)
                fileslistGroupBy = 0;
            else
                fileslistGroupBy = SharedSettings.getInstance().fileslistGroupBy;

            if(mParentFolder != null)
                fileslistGroupBy = 0;

            // Flat mode with a null parent lists every media file; grouped mode lists one entry
            // per folder.
            if(fileslistGroupBy == 0)
                fill_list_from_mediastore(mParentFolder);
            else
                fill_list_from_mediastore();
        }

        Sort();

        return true;
    }

    @Override
    public boolean Close() {
        if(linkExtractor != null) {
            linkExtractor.stop();
            linkExtractor = null;
        }

        return true;
    }

    @Override
    public boolean StartThumbnailUpdate() {
        // Any running extractor is stopped first, so each call starts with a fresh pool and fresh
        // visible range.
        StopThumbnailUpdate();

        showThumbnails = SharedSettings.getInstance().showThumbnails;

        if(showThumbnails) {
            int thumbnailThreadCount = SharedSettings.getInstance().thumbnailThreadCount;
            // A count below one starts nothing, and a count above twenty is clamped, e.g. a
            // setting of 32 starts 20 tasks.
            if(thumbnailThreadCount >= 1) {
                if(thumbnailThreadCount > 20)
                    thumbnailThreadCount = 20;

                linkExtractor = new ExtractLinkThumbs();

                linkExtractor.start(thumbnailThreadCount);
            }
        }

        return true;
    }

    @Override
    public boolean StopThumbnailUpdate() {
        if(linkExtractor != null) {
            linkExtractor.stop();
            linkExtractor = null;
        }

        return true;
    }

    @Override
    public GridData getFirstItem() {
        // Looks only at position 0: a group returns its first child or null when the group is
        // empty, a plain item returns itself, and an empty list returns null.
        GridData selGd = null;

        int i = 0;
        if (i < getCount()) {
            GridData gd = (GridData)getItem(i);
            if(gd != null) {
                if (gd.itemListSubGrid != null) {
                    if (gd.itemListSubGrid.size() > 0) {
                        selGd = gd.itemListSubGrid.get(0);
                    }
                } else {
                    selGd = gd;
                }
            }
        }

        return selGd;
    }

    @Override
    public GridData getSelectedItem() {
        return get_sel();
    }

    @Override
    public GridData getNextSelectedItem(long id) {
        // The match is made by the url of the current selection, ignoring case, and the entry
        // after it in display order is returned, stepping into sub-grids; null comes back when
        // nothing is selected, the selection is not in the list, or nothing follows it.
        boolean bFound = false;
        boolean bLastFound = false;
        GridData data = null;
        GridData curGd = get_sel();

        if(curGd != null) {
            for (int i = 0; i < getCount(); ++i) {
                GridData gd = (GridData)getItem(i);

                if(gd.itemListSubGrid != null && gd.itemListSubGrid.size() > 0) {
                    for (GridData subgd : gd.itemListSubGrid) {
                        // Once the match is seen inside a sub-grid, the very next child is
                        // returned without any isDirectory or is_adv test.
                        if(bFound == true) {
                            data = subgd;
                            bLastFound = true;
                            break;
                        }
                        if(bFound == false) {
                            if (subgd.isDirectory == false && subgd.url != null && subgd.url.equalsIgnoreCase(curGd.url) == true)
                                bFound = true;
                        }
                    }
                    if(bLastFound == true)
                        break;
                } else {
                    // A top-level candidate must be a plain file that is not is_adv; folders in
                    // between are stepped over, so with [A, B(folder), C] and A selected, B is
                    // passed over and C is returned.
                    if(gd.isDirectory == false && gd.is_adv == false && bFound == true) {
                        data = gd;
                        bLastFound = true;
                        break;
                    }
                }

                // The match test runs after the return test, so the matched entry is never
                // returned itself; a top-level match also needs itemListSubGrid to be null.
                if(bFound == false) {
                    if (gd.isDirectory == false && gd.url != null && gd.url.equalsIgnoreCase(curGd.url) == true && gd.itemListSubGrid == null)
                        bFound = true;
                }
            }
        }
        else
            return null;

        // The selection was found but no later entry qualified.
        if(bFound == true && bLastFound == false)
            return null;

        return data;
    }

    @Override
    public GridData getPreviousSelectedItem(long id) {
        // data trails one step behind the scan and is returned when the match is reached, so the
        // first playable entry has no predecessor and gives null, as does a selection that is not
        // found.
        GridData data = null;
        GridData curGd = get_sel();

        if(curGd != null) {
            for (int i = 0; i < getCount(); ++i) {
                GridData gd = (GridData)getItem(i);

                if(gd.itemListSubGrid != null && gd.itemListSubGrid.size() > 0) {
                    for (GridData subgd : gd.itemListSubGrid) {
                        // Every sub-grid child that is not the match becomes the candidate, while
                        // a top-level entry qualifies only as a non-directory without a sub-grid
                        // that is not is_adv.
                        if(subgd.isDirectory == false && subgd.is_adv == false && subgd.url != null && subgd.url.equalsIgnoreCase(curGd.url) == true)
                            return data;
                        else
                            data = subgd;
                    }
                }

                if(gd.isDirectory == false && gd.url != null && gd.url.equalsIgnoreCase(curGd.url) == true && gd.itemListSubGrid == null)
                    return data;

                if(gd.isDirectory == false && gd.itemListSubGrid == null && gd.is_adv == false)
                    data = gd;
            }
        }
        else
            return null;

        return null;
    }

    @Override
    public boolean SelectItem(long id) {
        return false;
    }

    @Override
    public boolean SelectItem(GridData item) {

        // A folder refills the list with that folder's files and sorts it but returns false; a
        // file only invalidates the view and returns true; null returns false.
        if(item != null) {
            set_sel(item);

            if (item.isDirectory) {
                // Only rows whose parent path equals item.url, ignoring case, are kept in the new
                // flat list.
                fill_list_from_mediastore(item);
                Sort();
            } else {
                notifyDataSetInvalidated();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean IsCanBackFromSelectedItem() {
        // Going back is offered only in grouped mode, where a selected folder was opened from the
        // folder list.
        GridData sel = get_sel();

        return (sel != null && getGroupBy() != 0);
    }

    @Override
    public boolean GoBackFromSelectedItem() {
        GridData sel = get_sel();

        // Clears the selection and rebuilds the grouped folder list, which also stops thumbnail
        // extraction.
        if(sel != null && getGroupBy() != 0) {
                set_sel(null);

                fill_list_from_mediastore();
                Sort();

                return true;
        }

        return false;
    }

    @Override
    public boolean isItemExistByUrl(String url) {
    // find item by url, if exist in list - return true

        for (GridData gd : itemList) {
            // Urls are compared exactly and case-sensitively here, unlike the next and previous
            // searches; an entry with an empty sub-grid is compared by its own url.
            if (gd.itemListSubGrid != null && gd.itemListSubGrid.size() > 0) {
                for (GridData subgd : gd.itemListSubGrid) {
                    if(subgd.url.equals(url))
                        return true;
                }
            } else {
                if (gd.url.equals(url))
                    return true;
            }
        }

        return false;

    }

    /**
     * Only top-level entries are searched, by id.
     */
    @Override
    public GridData getItem(long id) {

        for (GridData gd : itemList) {
            if(gd.id == id)
                return gd;
        }

        return null;
    }

    @Override
    public boolean AddItem(String name, String url, String user, String password, int channel_id, int preview, String image_file) {

        // Items are never added, updated or deleted by id here; the list comes only from
        // MediaStore and the file system.
        return false;
    }

    @Override
    public boolean UpdateItem(long id, String name, String url, String user, String password, int channel_id, int preview, String image_file) {

        return false;
    }

    @Override
    public boolean DeleteItem(long id) {

        return false;
    }

    private void DB_DeleteItem(GridData gd) {

        // Finds the MediaStore Files row whose DATA column equals the item url and deletes the
        // first match; a failed query or no match leaves the store as it is.
        if(gd != null) {
            Uri filesUri = MediaStore.Files.getContentUri("external");

            String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE };
            String selection = MediaStore.Files.FileColumns.DATA + " = ?";
            String[] args = new String[]{ gd.url };

            Uri uri = null;
            Cursor c = null;
            try {
                // Exceptions from the query are swallowed and leave the cursor null.
                c = context.getContentResolver().query(filesUri, projection, selection, args, null);
            } catch (Exception e) {}

            if(c != null && (c.getCount() > 0)) {
                c.moveToFirst();
                long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                c.close();

                // The row id appended to the Files content uri addresses that single row for the
                // delete.
                uri = MediaStore.Files.getContentUri("external", rowId);

                if(uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }
            } else if(c != null)
                c.close();
        }
    }

    private void DB_InsertItem(GridData gd) {

        // Registers the item's path in MediaStore: video content goes into the video table, and
        // every other content type into the audio table.
        if(gd != null) {
            String sff = gd.url;
            String separator = System.getProperty("file.separator");
            String filename, fileext = "";
            // Name and extension are split from the url, e.g. "/m/clip.mp4" gives title "clip" and
            // MIME type "video/mp4"; a name without a dot gets an empty extension and the MIME
            // type "video/".
            int lastSeparatorIndex = sff.lastIndexOf(separator);
            if (lastSeparatorIndex == -1) {
                filename = sff;
            } else {
                filename = sff.substring(lastSeparatorIndex + 1);
            }
            int extensionIndex = filename.lastIndexOf(".");
            if (extensionIndex != -1) {
                fileext = filename.substring(extensionIndex + 1);
                filename = filename.substring(0, extensionIndex);
            }

            if(gd.getContentType() == GridData.ContentType.Video) {
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, filename);
                // DATE_ADDED is stored in seconds, hence the division of milliseconds by 1000.
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/" + fileext);
                content.put(MediaStore.Video.VideoColumns.DATA, gd.url);

                Uri uri = null;
                try {
                    uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                } catch (Exception e) {}

                // A null uri, from a failure or an existing row, triggers a replace: when exactly
                // one Files row has this path it is deleted and the insert is tried once more;
                // zero or several matches leave things as they are.
                if (uri == null) {
                    Uri filesUri = MediaStore.Files.getContentUri("external");

                    String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE};
                    String selection = MediaStore.Files.FileColumns.DATA + " = ?";
                    String[] args = new String[]{gd.url};

                    Cursor c = null;
                    try {
                        c = context.getContentResolver().query(filesUri, projection, selection, args, null);
                    } catch (Exception e) {}

                    if (c != null && (c.getCount() == 1)) {
                        c.moveToFirst();
                        long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        c.close();

                        uri = MediaStore.Files.getContentUri("external", rowId);

                        if (uri != null) {
                            context.getContentResolver().delete(uri, null, null);

                            try {
                                uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                            } catch (Exception e) {}
                        }
                    } else if (c != null)
                        c.close();
                }
            } else {
                ContentValues content = new ContentValues(4);
                // Audio titles get the prefix "audio", e.g. "/m/song.mp3" is stored as "audiosong"
                // with MIME type "audio/mp3".
                content.put(MediaStore.Audio.AudioColumns.TITLE, "audio" + filename);
                content.put(MediaStore.Audio.AudioColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + fileext);
                content.put(MediaStore.Audio.AudioColumns.DATA, gd.url);

                Uri uri = null;
                try {
                    uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
                } catch (Exception e) {}

                if (uri == null) {
                    Uri filesUri = MediaStore.Files.getContentUri("external");

                    String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE};
                    String selection = MediaStore.Files.FileColumns.DATA + " = ?";
                    String[] args = new String[]{gd.url};

                    Cursor c = null;
                    try {
                        c = context.getContentResolver().query(filesUri, projection, selection, args, null);
                    } catch (Exception e) {}

                    if (c != null && (c.getCount() == 1)) {
                        c.moveToFirst();
                        long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        c.close();

                        uri = MediaStore.Files.getContentUri("external", rowId);

                        if (uri != null) {
                            context.getContentResolver().delete(uri, null, null);
                            uri = null;

                            try {
                                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
                            } catch (Exception e) {}
                        }
                    } else if (c != null)
                        c.close();
                }
            }
        }

    }

    @Override
    public boolean DeleteItem(GridData gd) {
        // Only plain entries without a sub-grid can be deleted; on success the MediaStore row, the
        // item-info record and the list entry all go.
        boolean result = false;

        if(gd != null && gd.itemListSubGrid == null) {
            result = false;

            File f = new File(gd.url);
            if(f.exists()) {
                // For a folder, only the entries fill_list_from_dir lists directly inside it are
                // deleted one by one, and that listing also moves mDir to this folder; File.delete
                // removes a subfolder entry only when it is already empty, and the folder itself
                // is not deleted here.
                if (gd.isDirectory) {
                    ArrayList<GridData> list_files = new ArrayList<>();
                    fill_list_from_dir(f, list_files);

                    // Stays true only when none of the listed entries existed, which also counts
                    // as success; otherwise success needs at least one deletion.
                    boolean is_no_exists = true;

                    for(GridData gdf : list_files) {
                        File fd = new File(gdf.url);

                        if(!fd.exists()) {
                            DB_DeleteItem(gdf);
                            dbItemInfo.setDeleteUrl(gdf.url);
                        } else {
                            is_no_exists = false;

                            if (fd.delete()) {
                                result = true;

                                if (itemList != null)
                                    itemList.remove(gdf);

                                // only for external
                                DB_DeleteItem(gdf);
                                dbItemInfo.setDeleteUrl(gdf.url);
                            }
                        }
                    }

                    if(is_no_exists)
                        result = true;
                } else {
                    if(!f.exists()) {
                        DB_DeleteItem(gd);
                        dbItemInfo.setDeleteUrl(gd.url);
                        result = true;
                    } else {
                        result = f.delete();
                        if (result) {
                            // Update the system
                            // only for external
                            DB_DeleteItem(gd);
                            dbItemInfo.setDeleteUrl(gd.url);
                        }
                    }
                }
            } else {
                // A path already missing from disk is treated as deleted: its MediaStore and
                // item-info records are purged and true is returned.
                if (gd.isDirectory) {
                    ArrayList<GridData> list_files = new ArrayList<>();
                    fill_list_from_dir(f, list_files);

                    for(GridData gdf : list_files) {
                        DB_DeleteItem(gdf);
                        dbItemInfo.setDeleteUrl(gdf.url);
                    }
                } else {
                    DB_DeleteItem(gd);
                    dbItemInfo.setDeleteUrl(gd.url);
                }

                result = true;
            }

            if(result) {
                // The grouped parent entry is dropped from the backup list only when it shares the
                // deleted item's url.
                if(itemListBackup != null) {
                    if(gd.parent_item != null && gd.parent_item.url.equals(gd.url))
                        itemListBackup.remove(gd.parent_item);

                    itemListBackup.remove(gd);
                }

                if(itemList != null)
                    itemList.remove(gd);

                // A child of a grouped entry re-sorts the list; a top-level entry only notifies
                // the view.
                if(gd.parent_item != null)
                    Sort();
                else
                    notifyDataSetChanged();
            }
        }

        return result;
    }

    @Override
    public int RenameItem(GridData gd, String setname) {

        // Return codes: -1 for a null item, -2 for a missing file, -4 for an invalid name, -3 when
        // the target exists, 0 when renamed and 1 when File.renameTo fails.
        if(gd == null)
            return -1;

        File f = new File(gd.url);
        if(!f.exists())
            return -2;

        String fileext = "";

        // The old extension of a file's name is kept, e.g. "/m/clip.mp4" renamed to "holiday"
        // becomes "/m/holiday.mp4", while gd.name becomes just "holiday"; a folder keeps none.
        int idx = gd.isDirectory ? -1 : f.getName().lastIndexOf('.');
        if(idx > -1)
            fileext = f.getName().substring(idx);

        // A name is rejected when empty or containing any of / \ * ? : < > |; this runs before the
        // target is probed, so an invalid name gives -4 even when a file of that name exists.
        if((setname.length() < 1) || (setname.indexOf('/') != -1) || (setname.indexOf('\\') != -1) || (setname.indexOf('*') != -1) || (setname.indexOf('?') != -1) || (setname.indexOf(':') != -1) || (setname.indexOf('<') != -1) || (setname.indexOf('>') != -1) || (setname.indexOf('|') != -1))
            return -4;

        File f2 = new File(f.getParent() + File.separator + setname + fileext);

        ArrayList<GridData> list_files_old = new ArrayList<>();
        ArrayList<GridData> list_files_new = new ArrayList<>();

        // A folder's contents are listed before the rename because afterwards the old paths no
        // longer exist on disk.
        if (gd.isDirectory)
            fill_list_from_dir(f, list_files_old);

        if(f2.exists()) {
            return -3;
        } else {
            boolean result = f.renameTo(f2);

            if(result) {
                // Update the system
                // only for external
                if(gd.isDirectory == false)
                    DB_DeleteItem(gd);

                // url_prev keeps the old path so the item-info record can be moved to the new one
                // after gd.url is replaced.
                String url_prev = gd.url;

                gd.url = f2.getAbsolutePath();
                gd.name = setname;

                if(gd.isDirectory) {
                    // The old MediaStore rows of every listed entry are removed, then the renamed
                    // folder is listed again to insert the new paths.
                    for(GridData gdf : list_files_old) {
                        DB_DeleteItem(gdf);
                    }

                    fill_list_from_dir(f2, list_files_new);

                    for(GridData gdf : list_files_new) {
                        // subfolders are listed too, but only files go into the media store
                        if(!gdf.isDirectory)
                            DB_InsertItem(gdf);

                        // Item-info records are moved by pairing entries whose names match, e.g.
                        // "/m/a/x.mp4" pairs with "/m/b/x.mp4" when folder "a" becomes "b"; a pair
                        // only counts when setRenameUrl reports success.
                        GridData gd_renamed_old = null;
                        for(GridData gd_old : list_files_old) {
                            if(gd_old.name.equals(gdf.name)) {
                                if(dbItemInfo.setRenameUrl(gd_old.url, gdf.url)) {
                                    gd_renamed_old = gd_old;
                                }
                            }
                        }

                        if(gd_renamed_old != null)
                            list_files_old.remove(gd_renamed_old);
                        }

                    // Old entries left unpaired lose their item-info records.
                    for(GridData gd_old : list_files_old) {
                        dbItemInfo.setDeleteUrl(gd_old.url);
                    }
                } else {
                    DB_InsertItem(gd);
                    dbItemInfo.setRenameUrl(url_prev, gd.url);
                }

                notifyDataSetChanged();
            }
            else {
                f.canWrite();
            }

            return result ? 0 : 1;
        }
    }


    /**
     * One folder in grouped mode: filePath first holds a file path and is then trimmed to its
     * folder, while count, fileSize, lastTimePlayback, fileResolution and isDirNewFiles accumulate
     * over that folder's files.
     */
    static class MediaViewInfo {
        String filePath = "";
        String mimeType = "";
        String title = "";
        String thumbPath = "";
        long thumbId = -1;
        int count = 1;

        long fileSize = 0;
        long lastTimePlayback = 0;
        long fileResolution = 0;

        boolean isDirNewFiles = false;
    }

    private void fill_list_from_mediastore() {

        // Builds the grouped folder list: every video row, and audio rows when enabled, is reduced
        // to its parent folder and merged into one entry per folder; thumbnail extraction is
        // stopped first.
        StopThumbnailUpdate();

        synchronized(itemList) {
            clearList();

            String query = getQuery();

            String[] mediaVideoColumns = {
                    MediaStore.Video.Media.DATA };

            Cursor cursorVideo = null;
            try {
                cursorVideo = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaVideoColumns, null, null, null);
            } catch (Exception e) {}

            // The TreeSet orders by folder path through MediaViewInfoComparator, so a second file
            // of the same folder fails to add and is merged by the loop below.
            Set<MediaViewInfo> mediaRows = new TreeSet<MediaViewInfo>(new MediaViewInfoComparator());

            if (cursorVideo != null) {
                if(cursorVideo.moveToFirst()) {
                    do {
                        try {
                            MediaViewInfo newMVI = new MediaViewInfo();

                            newMVI.filePath = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            // A continue inside this do-while jumps to the loop test, so
                            // moveToNext still advances the cursor.
                            if(newMVI.filePath == null || newMVI.filePath.isEmpty())
                                continue;

                            // The query is tested with contains against the lowercased file name
                            // only; the query string itself is used as given.
                            if (query != null && newMVI.filePath != null) {
                                String filename = newMVI.filePath.substring(newMVI.filePath.lastIndexOf("/") + 1).toLowerCase();
                                if (filename.contains(query) == false)
                                    continue;
                            }

                            File f = new File(newMVI.filePath);
                            // A file missing on disk adds a size of 0 but is still counted.
                            if(f.exists())
                                newMVI.fileSize = f.length();

                            newMVI.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(newMVI.filePath);
                            newMVI.fileResolution = dbItemInfo.getItemResolution(newMVI.filePath);

                            // A playback time of 0 marks a file never played, which flags its
                            // folder as holding new files.
                            if(newMVI.lastTimePlayback == 0)
                                newMVI.isDirNewFiles = true;

                            if (newMVI.filePath != null && !newMVI.filePath.isEmpty() && (newMVI.filePath.lastIndexOf("/") >= 0)) {
                                // Example: "/m/a/x.mp4" becomes filePath "/m/a" with title "a"; a
                                // second file "/m/a/y.mp4" then raises that entry's count to 2 and
                                // adds its size.
                                newMVI.filePath = newMVI.filePath.substring(0, newMVI.filePath.lastIndexOf("/"));
                                newMVI.title = newMVI.filePath.substring(newMVI.filePath.lastIndexOf("/") + 1);

                                // the folder is already listed: merge this file into its entry
                                if(mediaRows.add(newMVI) == false) {
                                    // Linear search for the existing entry with the same folder
                                    // path; its playback time and resolution keep the larger of
                                    // the two values.
                                    for (MediaViewInfo media : mediaRows) {
                                        if(media.filePath.compareTo(newMVI.filePath) == 0) {
                                            ++media.count;
                                            media.fileSize += newMVI.fileSize;

                                            if(newMVI.lastTimePlayback > media.lastTimePlayback)
                                                media.lastTimePlayback = newMVI.lastTimePlayback;
                                            if(newMVI.fileResolution > media.fileResolution)
                                                media.fileResolution = newMVI.fileResolution;

                                            if(newMVI.lastTimePlayback == 0)
                                                media.isDirNewFiles = true;

                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    } while (cursorVideo.moveToNext());
                }
                cursorVideo.close();
            }

            //----------- audio -------------------

            fileslistAddAudio = SharedSettings.getInstance().fileslistAddAudio;

            // Audio rows are merged by the same rules into the same set, so a folder holding both
            // kinds of file is listed once.
            if (fileslistAddAudio) {
                String[] mediaAudioColumns = {
                        MediaStore.Audio.Media.DATA};

                Cursor cursorAudio = null;
                try {
                    cursorAudio = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaAudioColumns, null, null, null);
                } catch (Exception e) {
                }

                if (cursorAudio != null) {
                    if (cursorAudio.moveToFirst()) {
                        do {
                            try {
                                MediaViewInfo newMVI = new MediaViewInfo();

                                newMVI.filePath = cursorAudio.getString(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                if (newMVI.filePath == null || newMVI.filePath.isEmpty())
                                    continue;

                                if (query != null && newMVI.filePath != null) {
                                    String filename = newMVI.filePath.substring(newMVI.filePath.lastIndexOf("/") + 1).toLowerCase();
                                    if (filename.contains(query) == false)
                                        continue;
                                }

                                File f = new File(newMVI.filePath);
                                if (f.exists())
                                    newMVI.fileSize = f.length();

                                newMVI.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(newMVI.filePath);
                                newMVI.fileResolution = dbItemInfo.getItemResolution(newMVI.filePath);

                                if (newMVI.lastTimePlayback == 0)
                                    newMVI.isDirNewFiles = true;

                                if (newMVI.filePath != null && !newMVI.filePath.isEmpty() && (newMVI.filePath.lastIndexOf("/") >= 0)) {
                                    newMVI.filePath = newMVI.filePath.substring(0, newMVI.filePath.lastIndexOf("/"));
                                    newMVI.title = newMVI.filePath.substring(newMVI.filePath.lastIndexOf("/") + 1);

                                    if(mediaRows.add(newMVI) == false) {
                                        for (MediaViewInfo media : mediaRows) {
                                            if (media.filePath.compareTo(newMVI.filePath) == 0) {
                                                ++media.count;
                                                media.fileSize += newMVI.fileSize;

                                                if (newMVI.lastTimePlayback > media.lastTimePlayback)
                                                    media.lastTimePlayback = newMVI.lastTimePlayback;
                                                if (newMVI.fileResolution > media.fileResolution)
                                                    media.fileResolution = newMVI.fileResolution;

                                                if (newMVI.lastTimePlayback == 0)
                                                    media.isDirNewFiles = true;

                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                            } catch (IndexOutOfBoundsException e) {
                            }
                        } while (cursorAudio.moveToNext());
                    }
                    cursorAudio.close();
                }
            }

            if (mediaRows.isEmpty() == false) {
                for (MediaViewInfo media : mediaRows) {
                    File f = new File(media.filePath);
                    // Folders no longer on disk are dropped here even when MediaStore still lists
                    // their files.
                    if (f != null && f.exists()) {
                        final FileItem gd = new FileItem(media.title, media.filePath, "", "", 0, 0, "");
                        gd.isDirectory = true;
                        gd.isUpdate = true;

                        gd.lastModified = f.lastModified();
                        gd.fileSize = media.fileSize;
                        gd.lastTimePlayback = media.lastTimePlayback;
                        gd.fileResolution = media.fileResolution;
                        gd.isDirNewFiles = media.isDirNewFiles;
                        // The extra info shows the count with a singular or plural resource
                        // string, e.g. "2 " followed by folder_files.
                        gd.addAdditionalInfo("", media.count + " "
                                + (media.count == 1 ? context.getResources().getString(R.string.folder_file) : context.getResources().getString(R.string.folder_files)));

                        // isContainNew comes from the item-info database, asked with the folder
                        // path.
                        gd.isContainNew = dbItemInfo.isNotViewedItemExistForFolderHash(media.filePath);

                        itemList.add(gd);
                    }
                }

                mediaRows.clear();
            }
        }
    }

    private void fill_list_from_mediastore(GridData gdParent) {
        // Lists individual files: all of them when gdParent is null, or only those directly inside
        // gdParent.url; the list is cleared under the itemList lock.
        final String        mediaVideoColumns[] = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};
        final String        mediaAudioColumns[] = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION};

        synchronized(itemList) {
            String query = getQuery();

            clearList();

            //----------- video -------------------

            Cursor cursorVideo = null;
            try {
                cursorVideo = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaVideoColumns, null, null, null);
            } catch (Exception e) {}

            if (cursorVideo != null) {
                if(cursorVideo.moveToFirst()) {
                    do {
                        try {
                            long id = cursorVideo.getLong(cursorVideo.getColumnIndex(MediaStore.Video.Media._ID));
                            String filePath = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            if(filePath == null || filePath.isEmpty())
                                continue;

                            String fileBasePath = "";
                            String fileName = "";

                            try {
                                // A path without "/" makes substring throw, and the catch below
                                // skips that row; parents are compared ignoring case.
                                fileBasePath = filePath.substring(0, filePath.lastIndexOf("/"));
                                if(gdParent != null && fileBasePath.equalsIgnoreCase(gdParent.url) == false)
                                    continue;

                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            }
                            catch (IndexOutOfBoundsException e) {
                                continue;
                            }

                            String title = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                            cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                            String duration = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));

                            File f = new File(filePath);
                            if(f != null && f.exists()) {
                                // Here the query is tested against the lowercased MediaStore
                                // title, not the file name as in grouped mode; a null title skips
                                // the test and falls back to the file name.
                                if (query != null && title != null) {
                                    String sl = title.toLowerCase();
                                    if (sl.contains(query) == false)
                                        continue;
                                }

                                if(title == null || title.isEmpty())
                                    title = fileName;

                                // Video items carry the MediaStore _ID, while audio items below
                                // are built without one.
                                final FileItem gd = new FileItem(title, filePath, "", "", 0, 0, "", id);
                                gd.lastModified = f.lastModified();
                                gd.fileSize = f.length();

                                if(duration != null && !duration.isEmpty()) {
                                    // A numeric DURATION is taken as milliseconds, e.g. "125000"
                                    // becomes 125 seconds and the text "02:05"; a value already
                                    // containing ':' is kept, and zero yields an empty string that
                                    // is not shown.
                                    if(duration.contains(":") == false)
                                        duration = convertStreamPositionToTime(Long.valueOf(duration) / 1000);
                                    if(!duration.isEmpty())
                                        gd.addAdditionalInfo("", duration);
                                }

                                gd.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(filePath);
                                gd.fileResolution = dbItemInfo.getItemResolution(filePath);

                                // Three per-url values are read with indexes 0, 1 and 2 and stored
                                // on the item.
                                gd.selectR = dbItemInfo.getItemSelectedV(gd.url, 0);
                                gd.selectA = dbItemInfo.getItemSelectedV(gd.url, 1);
                                gd.selectS = dbItemInfo.getItemSelectedV(gd.url, 2);

                                itemList.add(gd);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } while (cursorVideo.moveToNext());
                }
                cursorVideo.close();
            }

            //----------- audio -------------------

            fileslistAddAudio = SharedSettings.getInstance().fileslistAddAudio;

            if (fileslistAddAudio) {
                Cursor cursorAudio = null;
                try {
                    cursorAudio = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaAudioColumns, null, null, null);
                } catch (Exception e) {}

                if (cursorAudio != null) {
                    if (cursorAudio.moveToFirst()) {
                        do {
                            try {
                                String filePath = cursorAudio.getString(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                if (filePath == null || filePath.isEmpty())
                                    continue;

                                String fileBasePath = "";
                                String fileName = "";

                                try {
                                    fileBasePath = filePath.substring(0, filePath.lastIndexOf("/"));
                                    if (gdParent != null && fileBasePath.equalsIgnoreCase(gdParent.url) == false)
                                        continue;

                                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                } catch (IndexOutOfBoundsException e) {
                                    continue;
                                }

                                String title = cursorAudio.getString(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                                cursorAudio.getString(cursorAudio.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                                File f = new File(filePath);
                                if(f != null && f.exists()) {
                                    if (query != null && title != null) {
                                        String sl = title.toLowerCase();
                                        if (sl.contains(query) == false)
                                            continue;
                                    }

                                    if (title == null || title.isEmpty())
                                        title = fileName;

                                    final FileItem gd = new FileItem(title, filePath, "", "", 0, 0, "");
                                    gd.lastModified = f.lastModified();
                                    gd.fileSize = f.length();
                                    gd.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(filePath);
                                    gd.fileResolution = dbItemInfo.getItemResolution(filePath);

                                    // Audio items take any stored additional_info, looked up by
                                    // url and modification time, at list time.
                                    ItemInfoDatabaseHelper.ItemInfo itemInfo = dbItemInfo.getItemInfo(gd.url, gd.lastModified);
                                    if (itemInfo != null && itemInfo.additional_info != null)
                                        gd.parseAdditionalInfo(itemInfo.additional_info);

                                    itemList.add(gd);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } while (cursorAudio.moveToNext());
                    }
                    cursorAudio.close();
                }
            }

            if (itemList.isEmpty())
                return;
        }
    }

    private boolean isRootDir(File dir) {
        boolean ret;

        // Null is never a root.
        if(dir == null)
            return false;

        if(mRootDir.compareTo(dir) == 0) {
            ret = true;
        } else {
            ret = false;
        }

        if(ret == false) {
            List<StorageDrives.StorageInfo> list_drives = stor_drives.get_storInfo();
            // The extra roots apply only when two or more storages are known, e.g. a second
            // storage at "/s/card" makes "/s" a root; with one storage only mRootDir counts.
            if(list_drives.size() >= 2) {
                int i = 0;

                // the parent of every storage except the first one is treated as a root too
                for (StorageDrives.StorageInfo si : list_drives ) {
                    if(++i == 1)
                        continue;

                    String path = si.path;
                    File f = new File(path);

                    File fp = f.getParentFile();
                    if(fp != null && fp.compareTo(dir) == 0)
                        return true;
                }

                return false;
            }
        }

        return ret;
    }

    private boolean isFilesToPlayRecursive(File dir) {
        // Depth-first search for any playable file under dir, stopping at the first hit; a name
        // counts when it is not hidden and ends with a VIDEO_SSFORMATS or AUDIO_SSFORMATS suffix,
        // compared case-sensitively.
        boolean result = false;

        if(dir == null || dir.isDirectory() == false)
            return false;

        // listFiles gives null for an unreadable folder, which then counts as holding nothing.
        File[] files = dir.listFiles();
        if(files != null) {
            for (File f : files) {
                // A null entry ends the search with false even if later entries would match.
                if (f == null)
                    return false;

                // Subfolders are searched whatever their name, hidden ones included; only hidden
                // files are skipped.
                if (f.isDirectory()) {
                    if (isFilesToPlayRecursive(f) == true) {
                        result = true;
                        break;
                    }
                } else {
                    String sfile = f.getName();

                    if (sfile == null || sfile.startsWith("."))
                        continue;

                    boolean is_found = false;
                    for (String s : SupportedFormats.VIDEO_SSFORMATS) {
                        if (sfile.endsWith(s)) {
                            is_found = true;
                            result = true;
                            break;
                        }
                    }

                    if (!is_found) {
                        for (String s : SupportedFormats.AUDIO_SSFORMATS) {
                            if (sfile.endsWith(s)) {
                                is_found = true;
                                result = true;
                                break;
                            }
                        }
                    }

                    if (is_found == true)
                        break;
                }
            }
        }

        return result;
    }

    private boolean isFilesToPlayNonRecursive(File dir) {
        boolean result = false;

        if(dir == null || dir.isDirectory() == false)
            return false;

        // The filter accepts every folder, and files only when they are not hidden and end with a
        // supported video or audio suffix.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                boolean result = false;
                if(f != null) {
                    if(f.isDirectory())
                        result = true;
                    else {
                        String sfile = f.getName();

                        if (sfile == null || sfile.startsWith("."))
                            return result;

                        boolean is_found = false;
                        for (String s : SupportedFormats.VIDEO_SSFORMATS) {
                            if (sfile.endsWith(s)) {
                                is_found = true;
                                result = true;
                                return result;
                            }
                        }

                        if (!is_found) {
                            for (String s : SupportedFormats.AUDIO_SSFORMATS) {
                                if (sfile.endsWith(s)) {
                                    is_found = true;
                                    result = true;
                                    return result;
                                }
                            }
                        }
                    }
                }

                return result;
            }
        };

        File[] files = dir.listFiles(filter);
        if(files != null) {

            List<File> queue = new LinkedList<File>();
            queue.addAll(Arrays.asList(files));

            if(!queue.isEmpty()) {
                // breadth-first walk: directories are replaced by their filtered contents
                ListIterator<File> itr = queue.listIterator();
                while (itr.hasNext()) {
                    File file = itr.next();

                    if (file != null) {
                        if (!file.isDirectory())
                            return true;
                        else {
                            itr.remove();
                            files = file.listFiles(filter);
                            if (files != null) {
                                for (File f : files) {
                                    itr.add(f);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private void set_root_dir() {
        mDir = mRootDir;
    }

    public void fill_list_from_dir(File dir, List<GridData> list_files) {

        // Appends to list_files without clearing it; a null dir, or any dir isRootDir accepts such
        // as a secondary storage's parent, lists mRootDir instead.
        if(dir != null && !isRootDir(dir))
            mDir = dir;
        else
            mDir = mRootDir;

        if(mDir != null) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return true;
                }
            };

            // Null from list, for an unreadable or missing folder, returns with nothing appended.
            String[] str_files = mDir.list(filter);
            if(str_files == null)
                return;

            // Below the root a ".." entry pointing at the current folder's own path is stored in
            // m_prev; it is not added to list_files.
            if(mDir.getParentFile() != null && !isRootDir(mDir)) {
                GridData gd = new GridData("..", mDir.getAbsolutePath(), "", "", 0, 0, "");
                gd.isBack = true;
                gd.isDirectory = true;
                gd.isUpdate = true;

                m_prev = gd;
            }

            for(String sfile : str_files) {
                File f = new File(mDir.getAbsolutePath(),sfile);

                if(sfile == null || sfile.startsWith("."))
                    continue;

                // Files need a supported suffix; folders skip this check and are kept only when
                // isFilesToPlayRecursive finds something playable inside.
                if(f.isDirectory() == false) {
                    boolean is_found = false;
                    for(String s : SupportedFormats.VIDEO_SSFORMATS) {
                        if(sfile.endsWith(s)) {
                            is_found = true;
                            break;
                        }
                    }

                    if(is_found == false) {
                        for(String s : SupportedFormats.AUDIO_SSFORMATS) {
                            if(sfile.endsWith(s)) {
                                is_found = true;
                                break;
                            }
                        }
                    }

                    if(is_found == false)
                        continue;
                }

                // Names lose their extension, folders included, e.g. "clip.mp4" shows as "clip"
                // and a folder "a.b" as "a"; the url is replaced by the absolute path below.
                final FileItem gd = new FileItem(removeExtension(sfile), sfile, "", "", 0, 0, "");

                if(f.isDirectory()) {
                    gd.isDirectory = true;
                    gd.isUpdate = true;

                    if(isFilesToPlayRecursive(f) == false)
                        continue;
                }

                gd.url = f.getAbsolutePath();
                gd.lastModified = f.lastModified();

                list_files.add(gd);
            }

            // At the root, every storage after the first that exists on disk and holds playable
            // media is appended under its display name.
            if(isRootDir(mDir)) {
                List<StorageDrives.StorageInfo> list_drives = stor_drives.get_storInfo();
                if(list_drives != null && list_drives.size() > 1) {
                    int i = 0;

                    for(StorageDrives.StorageInfo si : list_drives ) {
                        if(++i == 1)
                            continue;

                        String sfile = si.path;
                        File f = new File(sfile);
                        if (f == null || !f.exists())
                            continue;

                        final FileItem gd = new FileItem(si.getDisplayName() , sfile, "", "", 0, 0, "");

                        if (f.isDirectory()) {
                            gd.isDirectory = true;
                            gd.isUpdate = true;

                            if (isFilesToPlayRecursive(f) == false)
                                continue;
                        }

                        gd.url = f.getAbsolutePath();
                        gd.lastModified = f.lastModified();

                        list_files.add(gd);
                    }
                }
            }
        }
    }

    private String removeExtension(String s) {

        // Example: "/m/clip.v1.mp4" gives "clip.v1", "README" stays as it is, and ".hidden" gives
        // an empty string.
        String separator = System.getProperty("file.separator");
        String filename;
        int lastSeparatorIndex = s.lastIndexOf(separator);
        if (lastSeparatorIndex == -1) {
            filename = s;
        } else {
            filename = s.substring(lastSeparatorIndex + 1);
        }

        int extensionIndex = filename.lastIndexOf(".");
        if (extensionIndex != -1) {
            filename = filename.substring(0, extensionIndex);
        }

        return filename;
    }

    private String convertStreamPositionToTime(long Time)
    {
        // Seconds to text: 125 gives "02:05", 3725 gives "01:02:05", and 0 or a negative value
        // gives ""; hours are not wrapped, so 90000 gives "25:00:00".
        long tns = Time;

        long tmm = tns/60%60;
        long thh = tns/3600;
        long tss = tns%60;

        String result = "";

        if(thh > 0 || tmm > 0 || tss > 0) {
            if(thh <= 0)
                result = String.format("%02d:%02d", tmm, tss);
            else
                result = String.format("%02d:%02d:%02d", thh, tmm, tss);
        }

        return result;
    }

    static class MediaViewInfoComparator implements Comparator<MediaViewInfo>
    {
        @Override public int compare(MediaViewInfo left, MediaViewInfo right) {

            // Two records with the same folder path compare equal, which is what makes TreeSet.add
            // return false for a second file of that folder.
            return left.filePath.compareTo(right.filePath);
        }
    }

    /**
     * Fills thumbnails and stream info for list items with a pool of tasks that share the visible
     * range in startVisible and stopVisible and return once finish is raised.
     */
    class ExtractLinkThumbs {
        private int nThreadCount = 0;
        private ThreadPool threadPool = null;
        private boolean finish = false;

        /**
         * Handler on the main looper, used to read the grid's visible range and redraw rows on the
         * UI thread.
         */
        private Handler mainUiHandler = new Handler(mContext.getMainLooper());

        private int startVisible = 0;
        private int stopVisible = 0;

        public void start(int nThreadCount) {
            // start does nothing while a pool exists, and nothing when the count is below one;
            // task ids run from 0 to the count minus one.
            if(threadPool != null)
                    return;

            if(nThreadCount > 0) {
                // finish is reset so the same object can run again after a stop.
                finish = false;

                this.nThreadCount = nThreadCount;

                if(threadPool == null) {
                    threadPool = new ThreadPool(nThreadCount);
                }

                for(int i = 0; i < nThreadCount; ++i) {
                    threadPool.runTask(createTask(i));
                }
            }
        }

        public void stop() {
            if(threadPool == null)
                return;

            // finish is raised before the pool is closed, so tasks that check it between items
            // return.
            finish = true;
            threadPool.close();
            threadPool = null;
        }

        private boolean isVisibleChanged() {
            // Must be called off the UI thread: it posts a read of the visible range and blocks
            // until the UI thread has run it; returns true only when the first visible position
            // moved.
            final int old_startVisible = startVisible;

            Runnable ui_update = new Runnable() {
                @Override
                public void run() {
                    GridView list = (GridView)getAdapterList();

                    startVisible = list.getFirstVisiblePosition();
                    stopVisible = list.getLastVisiblePosition();
                    synchronized(itemList) {
                        // Example: with positions 3 to 8 visible in a 20-item list the range
                        // becomes 3 to 9; a start outside the list resets the range to the whole
                        // list.
                        if(stopVisible + 1 < itemList.size())
                            stopVisible++;
                        if(startVisible < 0 || startVisible >= itemList.size()) {
                            startVisible = 0;
                            stopVisible = itemList.size() > 0 ? itemList.size() - 1 : 0;
                        }
                    }

                    // Inside the runnable, this is the runnable itself, the same object the worker
                    // waits on below.
                    synchronized(this) {
                        notify();
                    }
                }
            };

            // run on the UI thread and wait until the visible range is read
            synchronized (ui_update) {
                // Posting while holding the runnable's monitor means its notify cannot run until
                // wait has released that monitor, so the wakeup is not lost.
                mainUiHandler.post(ui_update);
                try {
                    ui_update.wait();
                } catch (InterruptedException e) {
                }
            }

            if(old_startVisible != startVisible)
                return true;

            return false;
        }

        private void synchroUpdateItemUI(int index, final GridData cur_row) {
            // Redraws the row holding cur_row, matched by identity, if it is on screen, and blocks
            // the worker until the UI thread has done so, with the same post-and-wait scheme as
            // isVisibleChanged.
            Runnable ui_update = new Runnable() {
                @Override
                public void run() {
                    GridView list = (GridView)getAdapterList();

                    int start = list.getFirstVisiblePosition();
                    for (int i=start, j=list.getLastVisiblePosition(); i<=j; i++) {
                        if (cur_row == list.getItemAtPosition(i)) {
                            View view = list.getChildAt(i - start);
                            list.getAdapter().getView(i, view, list);
                            break;
                        }
                    }

                    synchronized(this) {
                        notify();
                    }
                }
            };

            synchronized (ui_update) {
                mainUiHandler.post(ui_update);
                try {
                    ui_update.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        private void update(int i, int taskID, boolean only_saved) {
            // Handles one list position: skips items that need nothing, loads a cached thumbnail
            // and stream info from the item-info database, or else opens the file with
            // Thumbnailer, stores the frame as PNG with the info, and redraws the row.
            GridData gd = null;

            boolean isFPSParsed = false;

            synchronized(itemList) {
                try {
                    // An index past the end leaves gd null; a task may reach positions the list no
                    // longer has after it shrank.
                    gd = itemList.get(i);
                } catch (IndexOutOfBoundsException e) {
                }

                if (finish)
                    return;

                // A fileFPS other than "0" is taken as stream info already parsed.
                if(gd != null && gd.fileFPS.equals("0") == false)
                    isFPSParsed = true;

            // Skipped: out of range, is_adv, already claimed by another task (update_state not
            // none), already drawn, folders, audio-only items, and, with is_image_persistent on,
            // items with an image_file and a parsed frame rate.
            if(gd == null ||
               gd.is_adv == true ||
               gd.update_state != GridData.UpdateState.none ||
               gd.draw != null ||
               gd.isDirectory ||
               gd.is_audio_only == true ||
               is_image_persistent &&
                       (gd.image_file != null && !gd.image_file.isEmpty()) &&
                       isFPSParsed == true
            )
                return;

            if(finish)
                return;

                // Claiming the item while still holding the lock stops other tasks covering the
                // same positions from processing it twice.
                gd.update_state = GridData.UpdateState.updating;
                gd.thumbnailer = new Thumbnailer(context);

                if(gd == null || gd.thumbnailer == null) {
                    if(gd != null)
                        gd.Destroy();
                    return;
                }
            }

            try {

                Bitmap bmp = null;

                // The cached record is looked up by url and modification time.
                ItemInfoDatabaseHelper.ItemInfo itemInfo = dbItemInfo.getItemInfo(gd.url, gd.lastModified);

                if(itemInfo != null) {
                    if(itemInfo.thumb_img1 != null) {
                        ByteArrayInputStream imageStream = new ByteArrayInputStream(itemInfo.thumb_img1);
                        bmp = BitmapFactory.decodeStream(imageStream);
                        try {
                            imageStream.close();
                        } catch (IOException e) {
                        }
                    }

                    gd.lastViewedPosition = itemInfo.last_viewed_position;
                    // lastViewedPosition and flags are copied from the cached record whether or
                    // not it holds an image.
                    gd.flags = itemInfo.flags;

                    if(itemInfo.additional_info != null && !itemInfo.additional_info.isEmpty()) {
                        long gd_resolution = gd.fileResolution;
                        gd.parseAdditionalInfo(itemInfo.additional_info);
                        // A resolution changed by parsing is written back to the database.
                        if(gd_resolution != gd.fileResolution)
                            dbItemInfo.setItemResolution(gd.url, gd.fileResolution);
                        isFPSParsed = (gd.fileFPS.equals("0") == false);
                    }
                }

                // In the only_saved pass an item whose stream info is known but which has no
                // cached image is left alone; without parsed info the file is opened even in this
                // pass.
                if(only_saved == true && bmp == null && isFPSParsed == true) {
                    synchronized(itemList) {
                            gd.thumbnailer = null;
                            gd.Destroy();
                        return;
                    }
                }

                // The file is opened when no cached image exists or the frame rate is still
                // unknown.
                if (bmp == null || (isFPSParsed == false)) {

                    synchronized(itemList) {
                        if (finish) {
                            gd.thumbnailer = null;
                            gd.Destroy();
                            return;
                        }
                    }

                    if (gd != null && gd.thumbnailer != null) {
                        gd.isLoading = true;

                        // The row is redrawn with isLoading set before the slow open.
                        synchroUpdateItemUI(i, gd);

                        // The worker waits on the object Open returns until it is notified or
                        // interrupted; an interrupt is swallowed here.
                        Object waiter = gd.thumbnailer.Open(gd.url);
                        synchronized (waiter) {
                            try {
                                waiter.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    if (gd == null || gd.thumbnailer == null) {
                        if(gd != null && gd.thumbnailer != null) {
                            gd.thumbnailer.Close();
                            gd.thumbnailer = null;
                        }

                        if(gd != null) {
                            gd.isLoading = false;

                            synchroUpdateItemUI(i, gd);

                            synchronized(itemList) {
                                gd.Destroy();
                            }

                        }
                        return;
                    }

                    // A thumbnailer that did not reach Opened is closed after the row is redrawn
                    // without its loading state.
                    if(gd.thumbnailer.getState() != Thumbnailer.ThumbnailerState.Opened) {
                        gd.isLoading = false;

                        synchroUpdateItemUI(i, gd);

                        synchronized(itemList) {
                            gd.Destroy();
                        }
                        gd.thumbnailer.Close();
                        gd.thumbnailer = null;

                        return;
                    }

                    // Frame and stream info are both taken before the thumbnailer is closed.
                    Thumbnailer.ThumbnailFrame shot = gd.thumbnailer.getFrame();

                    String streamInfo = gd.thumbnailer.getInfo();

                    gd.isLoading = false;

                    synchroUpdateItemUI(i, gd);

                    gd.thumbnailer.Close();
                    gd.thumbnailer = null;

                    // Each finish check after a slow step destroys the item under the lock and
                    // returns without drawing anything.
                    if (finish) {
                        synchronized(itemList) {
                            gd.Destroy();
                            return;
                        }
                    }

                    // Without frame data only stream info is stored and the item is marked update;
                    // if parsing changed is_audio_only the row is redrawn without waiting.
                    if(shot == null || shot.getData() == null) {
                        boolean is_audio = gd.is_audio_only;

                        synchronized(itemList) {
                            gd.update_state = GridData.UpdateState.update;

                            ItemInfoDatabaseHelper.ItemInfo newItemInfo = dbItemInfo.new ItemInfo();
                            newItemInfo.url = gd.url;

                            newItemInfo.last_modify_date = gd.lastModified;
                            newItemInfo.additional_info = streamInfo;
                            newItemInfo.last_time_playback = gd.lastTimePlayback;
                            newItemInfo.resolution = gd.fileResolution;

                            String fileBasePath = "";
                            // folder_path_hash is String.hashCode of the parent folder path and is
                            // set only when a "/" sits beyond index 0, so "/clip.mp4" stores none.
                            if (gd.url != null && !gd.url.isEmpty() && (gd.url.lastIndexOf("/") > 0)) {
                                fileBasePath = gd.url.substring(0, gd.url.lastIndexOf("/"));
                                if (fileBasePath != null && !fileBasePath.isEmpty())
                                    newItemInfo.folder_path_hash = fileBasePath.hashCode();
                            }

                            dbItemInfo.updateOrAddInfo(newItemInfo);

                            if(newItemInfo.additional_info != null && !newItemInfo.additional_info.isEmpty()) {
                                long gd_resolution = gd.fileResolution;
                                gd.parseAdditionalInfo(newItemInfo.additional_info);
                                if(gd_resolution != gd.fileResolution)
                                    dbItemInfo.setItemResolution(gd.url, gd.fileResolution);
                                if(gd.fileFPS.equals("0") == false)
                                    isFPSParsed = true;
                            }
                        }

                        if(is_audio != gd.is_audio_only) {
                            final GridData cur_row = gd;

                            Runnable ui_update = new Runnable() {
                                @Override
                                public void run() {
                                    GridView list = (GridView)getAdapterList();

                                    int start = list.getFirstVisiblePosition();
                                    for (int i=start, j=list.getLastVisiblePosition(); i<=j; i++) {
                                        if (cur_row == list.getItemAtPosition(i)) {
                                            View view = list.getChildAt(i - start);
                                            list.getAdapter().getView(i, view, list);
                                            break;
                                        }
                                    }
                                }
                            };

                            mainUiHandler.removeCallbacks(ui_update);
                            mainUiHandler.post(ui_update);
                        }
                        return;
                    }

                    if (finish) {
                        synchronized(itemList) {
                            gd.Destroy();
                            return;
                        }
                    }

                    ((Buffer) shot.getData()).rewind();
                    // The buffer is rewound so copying starts at its first byte; an ARGB_8888
                    // bitmap takes four bytes per pixel, so the frame data must hold width times
                    // height times four bytes.
                    bmp = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
                    if(bmp != null)
                        bmp.copyPixelsFromBuffer(shot.getData());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The PNG bytes become thumb_img1, together with the frame size and stream
                    // info, so later passes can take the cached path.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    ItemInfoDatabaseHelper.ItemInfo newItemInfo = dbItemInfo.new ItemInfo();
                    newItemInfo.url = gd.url;
                    newItemInfo.thumb_width = shot.getWidth();
                    newItemInfo.thumb_height = shot.getHeight();
                    newItemInfo.thumb_img1 = baos.toByteArray();

                    newItemInfo.last_modify_date = gd.lastModified;
                    newItemInfo.additional_info = streamInfo;
                    newItemInfo.last_time_playback = gd.lastTimePlayback;
                    newItemInfo.resolution = gd.fileResolution;

                    String fileBasePath = "";
                    if(gd.url != null && !gd.url.isEmpty() && (gd.url.lastIndexOf("/") > 0)) {
                        fileBasePath = gd.url.substring(0, gd.url.lastIndexOf("/"));
                        if (fileBasePath != null && !fileBasePath.isEmpty())
                            newItemInfo.folder_path_hash = fileBasePath.hashCode();
                    }

                    dbItemInfo.updateOrAddInfo(newItemInfo);

                    try {
                        baos.close();
                    } catch (IOException e) {}

                    long gd_resolution = gd.fileResolution;
                    gd.parseAdditionalInfo(newItemInfo.additional_info);
                    if(gd_resolution != gd.fileResolution)
                        dbItemInfo.setItemResolution(gd.url, gd.fileResolution);
                }

                if(finish) {
                    synchronized(itemList) {
                        gd.Destroy();
                    }
                    // A bitmap made before the stop is recycled rather than handed to the view.
                    if(bmp != null)
                        bmp.recycle();
                    return;
                }

                if(bmp != null) {
                    // A grid of several columns shows the bitmap as it is and keeps it alive in
                    // the BitmapDrawable; a single column wraps it in a ShadowImage sized 96 by 72
                    // dp and then recycles the source bitmap.
                    int colnum = 1;
                    if(parent != null)
                        colnum = ((GridView) parent).getNumColumns();

                    if(colnum > 1)
                        gd.draw = new BitmapDrawable(mContext.getResources(), bmp);
                    else
                        gd.draw = new ShadowImage(mContext.getResources(), bmp,pxFromDp(96), pxFromDp(72),new PointF(pxFromDp(3),pxFromDp(3)),pxFromDp(2));

                    gd.isUpdate = true;

                    gd.thumbnailer = null;

                    final GridData cur_row = gd;

                    Runnable ui_update = new Runnable() {
                        @Override
                        public void run() {
                            GridView list = (GridView)getAdapterList();

                            int start = list.getFirstVisiblePosition();
                            for (int i=start, j=list.getLastVisiblePosition(); i<=j; i++) {
                                if (cur_row == list.getItemAtPosition(i)) {
                                    View view = list.getChildAt(i - start);
                                    list.getAdapter().getView(i, view, list);
                                    break;
                                }
                            }
                        }
                    };

                    mainUiHandler.removeCallbacks(ui_update);
                    mainUiHandler.post(ui_update);

                    if(colnum <= 1)
                        bmp.recycle();
                }

                if(finish)
                    return;

                // The 1 ms pause is the only call in this try that throws InterruptedException, so
                // an interrupt here destroys the item and returns.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                synchronized(itemList) {
                    gd.Destroy();
                }
                return;
            }

            synchronized(itemList) {
                // Marks the item done, so the update_state test keeps any later pass or task from
                // processing it again.
                gd.update_state = GridData.UpdateState.update;
            }
        }

        private Runnable createTask(final int taskID) {
            // Each task reads the visible range, then makes a cached-only pass and a full pass;
            // tasks of the same parity walk in the same order, and update_state keeps them from
            // handling one item twice.
            return new Runnable() {
                @Override
                public void run() {

                    isVisibleChanged();

                    // even tasks scan downward first, odd tasks scan upward first
                    boolean down = (taskID % 2) == 0;

                    // Visible loops stop before stopVisible while outward loops start at it; e.g.
                    // for range 3 to 9 in 20 items, an even task visits 3 to 8, then 9 to 19, then
                    // 3 down to 0.
                    for (int i = startVisible; i < stopVisible && !finish; ++i) {
                        update(i, taskID, true);
                    }

                    if(finish)
                        return;

                    if(down == true) {
                        // itemList.size() is read without the lock; update tolerates indexes that
                        // no longer exist.
                        for (int i = stopVisible; i < itemList.size() && !finish; ++i) {
                            update(i, taskID, true);
                        }

                        for (int i = startVisible; i >= 0 && !finish; --i) {
                            update(i, taskID, true);
                        }
                    } else {
                        for (int i = startVisible; i >= 0 && !finish; --i) {
                            update(i, taskID, true);
                        }

                        for (int i = stopVisible; i < itemList.size() && !finish; ++i) {
                            update(i, taskID, true);
                        }
                    }

                    // The full pass re-reads the visible range after each item, one UI round trip
                    // per item, and restarts from the new range whenever its start moved.
                    boolean again = false;
                    do {
                        for (int i = startVisible; i < stopVisible && !finish; ++i) {
                            update(i, taskID, false);
                            if ((again = isVisibleChanged())) {
                                break;
                            }
                        }

                        if(finish)
                            return;

                        // if visible items were changed, start again from the visible range
                        if(again == false) {

                            if(down == true) {
                                for (int i = stopVisible; i < itemList.size() && !finish; ++i) {
                                    update(i, taskID, false);
                                    if ((again = isVisibleChanged())) {
                                        break;
                                    }
                                }

                                if(finish)
                                    return;

                                if(again == false) {
                                    for (int i = startVisible; i >= 0 && !finish; --i) {
                                        update(i, taskID, false);
                                        if ((again = isVisibleChanged())) {
                                            break;
                                        }
                                    }

                                    if(finish)
                                        return;
                                }
                            } else {
                                for (int i = startVisible; i >= 0 && !finish; --i) {
                                    update(i, taskID, false);
                                    if ((again = isVisibleChanged())) {
                                        break;
                                    }
                                }

                                if(finish)
                                    return;

                                if(again == false) {
                                    for (int i = stopVisible; i < itemList.size() && !finish; ++i) {
                                        update(i, taskID, false);
                                        if ((again = isVisibleChanged())) {
                                            break;
                                        }
                                    }

                                    if(finish)
                                        return;
                                }
                            }
                        }

                    } while(!finish && again);
                }
            };
        }

    }

    /**
     * Finds playable files on disk that MediaStore does not list, registers them, asks the media
     * scanner to look at the last inserted video and audio, and reports the outcome to
     * MainActivity.
     */
    class ScanThread extends ThreadHelper {
        @Override
        public void runt() {
            int column_index = 0;

            ArrayList<GridData> list_files = new ArrayList<>();
            // Starts at mParentFolder when set, else at the root; fill_list_from_dir also moves
            // mDir and m_prev as it goes, so after the scan they reflect the last folder walked.
            if(mParentFolder != null) {
                File fdir = new File(mParentFolder.url);
                fill_list_from_dir(fdir, list_files);
            }
            else
                fill_list_from_dir(null, list_files);

            // walk the list, appending the contents of every directory found
            int i = 0;
            GridData gd = null;

            if(list_files.size() > 0)
                gd = list_files.get(i);
            // Breadth-first: each folder's contents are appended to the same list, which grows
            // while i advances; e.g. a root holding "a" and "x.mp4" gives [a, x], and visiting a
            // appends "a/y.mp4", which is then visited too.
            while(gd != null) {
                if(gd.isDirectory) {
                    File f = new File(gd.url);
                    if (f != null && f.exists())
                        fill_list_from_dir(f, list_files);
                }
                ++i;
                if (list_files.size() > i)
                    gd = list_files.get(i);
                else
                    gd = null;
            }

            Collections.sort(list_files, new GridData.GridDataComparator(0));

            Cursor cur_video = null;
            try {
                // A null projection asks for all columns; a failed query leaves the cursor null,
                // and then no file of that kind is recognised as known.
                cur_video = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            } catch (Exception e) {}

            Cursor cur_audio = null;
            try {
                cur_audio = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            } catch (Exception e) {}

            // drop directories and files already known to the media store
            i = 0;
            gd = null;
            if(list_files.size() > 0)
                gd = list_files.get(i);
            while(gd != null) {
                if(gd.isDirectory) {
                    // Removing at i without advancing lets the next entry slide into index i.
                    list_files.remove(i);
                    if (list_files.size() > i)
                        gd = list_files.get(i);
                    else
                        gd = null;
                    continue;
                }

                String fileName = "";

                boolean is_found = false;

                GridData.ContentType ctype = gd.getContentType();
                if(ctype == GridData.ContentType.Video) {
                    if (cur_video != null) {
                        // Each file rewinds the matching cursor and scans it until a DATA path
                        // equals the url exactly, so the cost grows with files times rows.
                        if (cur_video.moveToFirst()) {
                            do {
                                column_index = cur_video.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                fileName = Uri.parse(cur_video.getString(column_index)).getPath();

                                if (fileName != null && (fileName.isEmpty() == false)) {
                                    if (fileName.equals(gd.url)) {
                                        is_found = true;
                                    }
                                }
                            } while (is_found == false && cur_video.moveToNext());
                        }
                    }
                } else if(ctype == GridData.ContentType.Audio) {
                    if (cur_audio != null) {
                        if (cur_audio.moveToFirst()) {
                            do {
                                column_index = cur_audio.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                                fileName = Uri.parse(cur_audio.getString(column_index)).getPath();

                                if (fileName != null && (fileName.isEmpty() == false)) {
                                    if (fileName.equals(gd.url)) {
                                        is_found = true;
                                    }
                                }
                            } while (is_found == false && cur_audio.moveToNext());
                        }
                    }
                }

                // Known files are removed; the rest stay to be inserted below.
                if(is_found)
                    list_files.remove(i);
                else
                    ++i;

                if (list_files.size() > i)
                    gd = list_files.get(i);
                else
                    gd = null;
            }
            // Both cursors stay open through the whole filter loop and are closed only here.
            if (cur_video != null)
                cur_video.close();
            if (cur_audio != null)
                cur_audio.close();

            i = 0;
            gd = null;
            if(list_files.size() > 0)
                gd = list_files.get(i);

            Uri uri_video = null;
            Uri uri_audio = null;

            while(gd != null) {
                // my copy of scan function
                String sff = gd.url;
                // Same naming, MIME type and replace-on-null handling as DB_InsertItem, audio
                // title prefix included.
                String separator = System.getProperty("file.separator");
                String filename, fileext = "";
                int lastSeparatorIndex = sff.lastIndexOf(separator);
                if (lastSeparatorIndex == -1) {
                    filename = sff;
                } else {
                    filename = sff.substring(lastSeparatorIndex + 1);
                }
                int extensionIndex = filename.lastIndexOf(".");
                if (extensionIndex != -1) {
                    fileext = filename.substring(extensionIndex + 1);
                    filename = filename.substring(0, extensionIndex);
                }

                if(gd.getContentType() == GridData.ContentType.Video) {
                    ContentValues content = new ContentValues(4);
                    content.put(MediaStore.Video.VideoColumns.TITLE, filename);
                    content.put(
                            MediaStore.Video.VideoColumns.DATE_ADDED,
                            System.currentTimeMillis() / 1000);
                    content.put(MediaStore.Video.Media.MIME_TYPE, "video/" + fileext);
                    content.put(MediaStore.Video.VideoColumns.DATA, gd.url);

                    Uri uri = null;
                    try {
                        uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                    } catch (Exception e) {}

                    // Only the uri of the most recent successful insert of each kind is kept.
                    if (uri != null)
                        uri_video = uri;
                    else {
                        Uri filesUri = MediaStore.Files.getContentUri("external");

                        String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE};
                        String selection = MediaStore.Files.FileColumns.DATA + " = ?";
                        String[] args = new String[]{gd.url};

                        Cursor c = null;
                        try {
                            c = context.getContentResolver().query(filesUri, projection, selection, args, null);
                        } catch (Exception e) {
                        }

                        // The replace path needs exactly one Files row with this path; zero or
                        // several leave the file unregistered.
                        if (c != null && (c.getCount() == 1)) {
                            c.moveToFirst();
                            long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            c.close();

                            uri = MediaStore.Files.getContentUri("external", rowId);

                            if (uri != null) {
                                context.getContentResolver().delete(uri, null, null);
                                uri = null;

                                try {
                                    uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                                } catch (Exception e) {
                                }

                                if (uri != null)
                                    uri_video = uri;
                            }
                        } else if (c != null)
                            c.close();
                    }
                } else {
                    ContentValues content = new ContentValues(4);
                    content.put(MediaStore.Audio.AudioColumns.TITLE, "audio" + filename);
                    content.put(MediaStore.Audio.AudioColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    content.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + fileext);
                    content.put(MediaStore.Audio.AudioColumns.DATA, gd.url);

                    Uri uri = null;
                    try {
                        uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
                    } catch (Exception e) {
                    }

                    if(uri != null)
                        uri_audio = uri;
                    else {
                        Uri filesUri = MediaStore.Files.getContentUri("external");

                        String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE};
                        String selection = MediaStore.Files.FileColumns.DATA + " = ?";
                        String[] args = new String[]{gd.url};

                        Cursor c = null;
                        try {
                            c = context.getContentResolver().query(filesUri, projection, selection, args, null);
                        } catch (Exception e) {
                        }

                        if (c != null && (c.getCount() == 1)) {
                            c.moveToFirst();
                            long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            c.close();

                            uri = MediaStore.Files.getContentUri("external", rowId);

                            if (uri != null) {
                                context.getContentResolver().delete(uri, null, null);
                                uri = null;

                                try {
                                    uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
                                } catch (Exception e) {
                                }

                                if (uri != null)
                                    uri_audio = uri;
                            }
                        } else if (c != null)
                            c.close();
                    }
                }

                ++i;
                if (list_files.size() > i)
                    gd = list_files.get(i);
                else
                    gd = null;
            }

            // One scan request each for the last video and the last audio uri, not one per file.
            if(uri_video != null) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri_video));
            }

            if(uri_audio != null) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri_audio));
            }

            // Cleared before the callback, so isScanning is already false when MainActivity is
            // told.
            is_scan_running = false;

            // Passes 1 when nothing was inserted and 0 otherwise.
            if(MainActivity.sMainActivity != null)
                MainActivity.sMainActivity.onScanRefreshFinished((uri_video == null) && (uri_audio == null) ? 1 : 0);
        }
    }
}
