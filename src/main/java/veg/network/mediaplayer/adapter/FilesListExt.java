/*
 * Lists files with one extension (mFileExt) for playback, reading rows from the MediaStore Files
 * table and registering files found on disk there. Refresh and SelectItem rebuild itemList from
 * MediaStore rows whose MIME type matches the extension, keeping only rows whose file still exists
 * in the chosen folder, filtering by the search query and sorting by the SortOrder setting.
 * ScanThread walks the directory tree breadth-first through fill_list_from_dir, inserts each file
 * MediaStore doesn't yet know, then reports to MainActivity. RenameItem and DeleteItem change the
 * disk and keep both MediaStore and the item-info database in step. Every fill_list_from_dir call
 * overwrites the shared mDir, and the list passes lock itemList.
 */
package veg.network.mediaplayer.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;

/* External Files Adapter
*
* Show all files in specified directory (for playback)
*
*/

public class FilesListExt extends GridAdapter {

	public static final String TAG = "FilesListExt";
	public static final boolean USE_THUMB_ANDROID = false;

	/**
	 * Directory being listed; fill_list_from_dir overwrites it on every call, so after a scan,
	 * rename or folder delete it holds the last directory visited.
	 */
	private File mDir 	  = null;
	/**
	 * Set once in the constructor; isRootDir and set_root_dir compare against it or copy it.
	 */
	private File mRootDir = null;
	
	/**
	 * Extension without its dot: names are matched with endsWith("." + mFileExt), and MimeTypeMap
	 * turns it into the MIME type used in every MediaStore query, so "m3u" matches "clip.m3u".
	 */
	private String mFileExt = "";

	private ItemInfoDatabaseHelper dbItemInfo = null;
	
	/**
	 * Built once in the constructor from the blank_m3u resource at thumbnail size; Draw puts this
	 * same instance on every item.
	 */
	private ShadowImage drawableVideoBlank = null;

	/**
	 * These four sizes start in dp and are converted to px once in the constructor, before the
	 * blank drawable is built from them.
	 */
	private float shadowRadius = 1.0f;
	private PointF shadowDirection = new PointF(1.0f, 1.0f);

	private float thumbWidth = 96.0f;
	private float thumbHeight = 72.0f;
	
	private StorageDrives stor_drives = null;

	private StreamsList.ExtractLinkThumbs linkExtractor = null;

	/**
	 * Refresh forces this to 0 whenever a parent folder is set; IsCanBackFromSelectedItem allows
	 * going back only while it is nonzero.
	 */
	private int fileslistGroupBy = 0;
	private boolean fileslistAddAudio = false;
	
	private Context context;

	public int getGroupBy() { return fileslistGroupBy; }
	public boolean getAddAudio() { return fileslistAddAudio; }

	/**
	 * Ignores the passed sizes, shadow and content type and always shows the shared blank
	 * drawable, centered, on a software layer.
	 */
	@Override
	public boolean Draw(Context context, View view, GridData.ContentType type, float thumbWidth, float thumbHeight, float shadowRadius, PointF direction) {

		final ImageView imbThumb = view.findViewById(R.id.document_item);

		//disable hardware acceleration
		imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		imbThumb.setImageDrawable(drawableVideoBlank);
		imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

		return true;
	}
	
	/**
	 * Nothing is loaded here; items come from Refresh and SelectItem.
	 */
	@Override
	public boolean Load() {
		return false;
	}
	
	/**
	 * The base directory is the parent of the public DCIM folder, so a DCIM path of /sdcard/DCIM
	 * gives /sdcard, and mRootDir keeps it. The dp-to-px conversion must run before the
	 * ShadowImage is built, because the drawable takes the converted sizes. dbChannelList is
	 * accepted but not stored.
	 */
	public FilesListExt(Context c, ChannelListDatabaseHelper dbChannelList, ItemInfoDatabaseHelper dbItemInfo, GridAdapterCallback callback, ViewGroup parent, String fileExt) {
		super(c, callback, parent);
		
		context = c;
		
		stor_drives = new StorageDrives(c);
		
		this.dbItemInfo = dbItemInfo;

		mFileExt = fileExt;
		
		//get base directory
		mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if(mDir != null) { mDir = mDir.getParentFile(); }
		
		stor_drives.update_stor_space();

		mRootDir = mDir;
		
		thumbWidth = pxFromDp(thumbWidth);
		thumbHeight = pxFromDp(thumbHeight);
		shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
		shadowRadius = pxFromDp(shadowRadius);

		drawableVideoBlank = new ShadowImage(mContext.getResources(), 
				BitmapFactory.decodeResource(c.getResources(), R.drawable.blank_m3u),
										thumbWidth, thumbHeight, shadowDirection, shadowRadius);
				
	}
	
	/**
	 * Set by ScanStart before the thread starts and cleared at the end of runt, so isScanning is
	 * true only during that span.
	 */
	boolean is_scan_running = false;

	/**
	 * Both a thread object and the running flag are needed; the thread object alone stays after a
	 * scan ends.
	 */
	public boolean isScanning() { 
		if(mScanThread != null && is_scan_running) return true;
		return false;
	}

	/**
	 * While a scan runs this does nothing but still returns true. The single ScanThread is created
	 * on first use and reused by every later scan.
	 */
	public boolean ScanStart() {
		if(isScanning() == false) { 
			is_scan_running = true;
			if(mScanThread == null) mScanThread = new ScanThread();
			mScanThread.stop(-1);
			mScanThread.start();
		}
		return true;
	}

	/**
	 * Has no effect unless a scan is in progress.
	 */
	public void ScanStop() { 
		if(isScanning() == true) mScanThread.stop(1000); 
		return; 
	}
	
	ScanThread mScanThread = null;

	class ScanThread extends ThreadHelper {

		@Override
		public void runt() {

			// Holds the row URI of the last file inserted or updated. It is both the target of the
			// final scan broadcast and the outcome sent to MainActivity: 0 when at least one file
			// was registered, otherwise 1.
			Uri         uri_video = null;
			Uri uri_base = MediaStore.Files.getContentUri("external");

			ArrayList<GridData> list_files = new ArrayList<GridData>();

			// The scan starts at the chosen folder, or at the root when none is set
			// (fill_list_from_dir maps null to the root).
			if(mParentFolder != null) {
				File fdir = new File(mParentFolder.url);
				fill_list_from_dir(fdir, list_files);
			} else {
				fill_list_from_dir(null, list_files);
			}

			// Breadth-first walk: each folder entry appends its own children to the same list, and
			// the index runs until it catches up with the growing end. For example, a root holding
			// folder A (with a.m3u) and b.m3u gives [A, b], then A adds a to make [A, b, a]. The
			// ".." entry goes to m_prev, not into the list, so the walk never climbs up.
			GridData gd = null;

			int i = 0;
			if(list_files.size() > 0) gd = list_files.get(i);
			while(gd != null) {
				if(gd.isDirectory) {
					File f = new File(gd.url);
					if(f != null && f.exists()) {
						fill_list_from_dir(f, list_files);
					}
				}
				i++;
				if(list_files.size() > i) gd = list_files.get(i);
				else gd = null;
			}

			SharedSettings _set = SharedSettings.getInstance();
			
			int nOrder = _set.getIntValueForKey("SortOrder");
			
			// Sorting only changes the order in which files are checked and registered below.
			Collections.sort(list_files, new GridData.GridDataComparator(nOrder));

			ContentResolver   cr = context.getContentResolver();
			Cursor cur_video  = null;

			String[] projection = {};
			String sortOrder = null;

			String selectionMimeType = "";
			String mimeType = "";

			String[] selectionArgsM3U = {};

			// Any failure here, including a null MIME type for an unknown extension, leaves
			// cur_video null. Both passes are then skipped, and 1 is reported.
			try {
				projection = new String[] {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.MIME_TYPE
				};

				selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + "=?";

				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);

				selectionArgsM3U = new String[] {
					 mimeType
				};
												
				cur_video = cr.query(uri_base, projection, selectionMimeType, selectionArgsM3U, sortOrder);
			} catch(java.lang.Exception e) {
				e.printStackTrace();
			}
			
			if(cur_video != null) {

				// drop directories and files already known to the media store
				i = 0;
				if(list_files.size() > 0) gd = list_files.get(0);
				else gd = null;
				while(gd != null) {
					if(gd.isDirectory) {
						list_files.remove(i);
						if(list_files.size() > i) gd = list_files.get(i);
						else gd = null;
						continue;
					}
					boolean is_found = false;
					if(cur_video.moveToFirst()) {
						do {
							String fileName = "";
							int column_index = cur_video.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);		                
							fileName = cur_video.getString(column_index);
							Uri uri_fileName = Uri.parse(fileName);
							if(uri_fileName != null) fileName = uri_fileName.getPath();
							if(fileName != null && fileName.isEmpty() == false && fileName.equals(gd.url)) {
								is_found = true;
							}
						} 
						while(is_found == false && cur_video.moveToNext());
					}
					if(is_found) {
						list_files.remove(i);
					} else {
						i++;
					}
					if(list_files.size() > i) gd = list_files.get(i);
					else gd = null;
				}

				// register the remaining files in the media store
				i = 0;
				if(list_files.size() > 0) gd = list_files.get(0);
				else gd = null;
				while(gd != null) {

					String sff = gd.url;
					String separator = System.getProperty("file.separator");
					String filename;
					int lastSeparatorIndex = sff.lastIndexOf(separator);
					if (lastSeparatorIndex == -1) {
						filename = sff;
					} else {
						filename = sff.substring(lastSeparatorIndex + 1);
					}
					int extensionIndex = filename.lastIndexOf(".");
					if (extensionIndex != -1) {
						filename = filename.substring(0, extensionIndex);
					}

					// Try insert, if error ignore...
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, filename);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
					content.put(MediaStore.Video.VideoColumns.DATA, gd.url);

					Uri uri = null;
					try {
						uri = context.getContentResolver().insert(uri_base, content);
					} catch(Exception e) { uri = null; }
					// A null or throwing insert falls back to finding the row by its DATA path;
					// the row is updated only when exactly one matches. An update that touches no
					// rows leaves uri_video unchanged.
					if(uri == null) {

						Uri filesUri = MediaStore.Files.getContentUri("external");
						String[] projection2 = new String[] {
								MediaStore.Files.FileColumns._ID,
								MediaStore.Video.Media.TITLE
						};

						String selection2 = MediaStore.Video.Media.DATA + " = ?";

						String[] args = new String[] {
								gd.url
						};

						Cursor c = null;
						try {
							c = context.getContentResolver().query(filesUri, projection2, selection2, args, null);
						} catch (Exception e) {
							c = null;
						}
						if(c != null) {
						if(c.getCount() == 1) {
							c.moveToFirst();
							int colIdIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
							long rowId = c.getLong(colIdIndex);
							c.close();
							uri = MediaStore.Files.getContentUri("external", rowId);
							if(uri != null) {
								int updated = context.getContentResolver().update(uri, content, null, null);
								if(updated == 0) uri = null;
								if(uri != null) uri_video = uri;
							}
						} else c.close();
						}
					} else {
						uri_video = uri;
					}
					
					i++;
					if(list_files.size() > i)
						gd = list_files.get(i);
					else gd = null;
				}
				// Closed only after both passes, since each file in the first pass reuses the same
				// cursor.
				cur_video.close();
			}

			// One broadcast, for the last registered file only.
			if(uri_video != null) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri_video);
				context.sendBroadcast(intent);
			}

			// The flag is cleared before the callback, so isScanning is already false when
			// MainActivity reacts; the callback also runs when the query failed.
			is_scan_running = false;
			if(MainActivity.sMainActivity != null) MainActivity.sMainActivity.onScanRefreshFinished((uri_video != null) ? 0 : 1);
			
		}
	};
	
	/**
	 * Takes effect on the next Refresh, which lists only rows whose parent path equals this
	 * folder's url.
	 */
	public void setParentFolder(GridData dirParent) { 
		mParentFolder = dirParent; 
	}
	public GridData getParentFolder() { return mParentFolder; }
	
	GridData mParentFolder = null;
	
	@Override
	public boolean Refresh() {
		
		// Close and the rebuild run under the itemList lock, and fill_list_from_mediastore takes
		// the same lock again on this thread. The view is notified only after the lock is
		// released.
		synchronized(itemList) {

			Close();

			String query = getQuery();
	
			if(mParentFolder != null) {
				fileslistGroupBy = 0;
			}
	
			fill_list_from_mediastore(mParentFolder);

		}

		notifyDataSetChanged();

		return true;
	}
	
	/**
	 * Stops and drops the link extractor if one exists; repeat calls do nothing more.
	 */
	@Override
	public boolean Close() {
		if(linkExtractor != null) {
			linkExtractor.stop();
			linkExtractor = null;
		}
		return true;
	}

	/**
	 * Stops any extractor and copies the showThumbnails setting into the adapter; no thumbnail
	 * work is started here.
	 */
	@Override
	public boolean StartThumbnailUpdate() {
		StopThumbnailUpdate();
	
		this.showThumbnails = SharedSettings.getInstance().showThumbnails;
	
		if(showThumbnails) {
			int thumbnailThreadCount =  SharedSettings.getInstance().thumbnailThreadCount;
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
	
	/**
	 * Returns the first non-folder entry in adapter order, or null when the list is empty or holds
	 * only folders.
	 */
	@Override
	public GridData getFirstItem() {
		GridData selGd = null;
		GridData gd = null;
		for(int i = 0; i < this.getCount(); i++) {
			gd = (GridData)getItem(i);
			
			if(gd.isDirectory == false) {
				selGd = gd;
				break;
			}
		}
		return selGd;
	}
	
	@Override
	public GridData getSelectedItem() {
		return get_sel();
	}
	
	/**
	 * The id is ignored. The selected file is found by case-insensitive url, and the next file
	 * after it is returned, skipping folders. With [dirA, x, dirB, y] and x selected, y comes
	 * back; when x is the last file, null does.
	 */
	@Override
	public GridData getNextSelectedItem(long id) {

		GridData curGd = get_sel();
		if(curGd != null) {
			
			GridData selGd = null;
			GridData gd = null;
			boolean bFound = false;
			for(int i = 0; i < this.getCount(); i++) {
				gd = (GridData)getItem(i);
				
				if(gd.isDirectory == false && bFound == true) {
					selGd = gd;
					break;
				}
				if(bFound == false 
				&& gd.isDirectory == false
				&& gd.url != null 
				&& gd.url.equalsIgnoreCase(curGd.url)) {
					bFound = true;
				}
			}
			
			if(bFound == true && selGd != null) {
				return selGd;
			}
		}
		return null;
	}

	/**
	 * The id is ignored. The loop stops at the first file whose url matches the selection
	 * case-insensitively and returns the last file seen before it. With [x, dirA, y] and y
	 * selected it returns x; with x selected it returns null.
	 */
	@Override
	public GridData getPreviousSelectedItem(long id) {
		
		GridData curGd = get_sel();
		if(curGd != null) {
			
			GridData selGd = null;
			GridData gd = null;
			boolean bFound = false;
			for(int i = 0; i < this.getCount(); i++) {
				gd = (GridData)getItem(i);
				
				if(gd.isDirectory == false 
				&& gd.url != null 
				&& gd.url.equalsIgnoreCase(curGd.url)) {
					break;
				}
				if(gd.isDirectory == false) {
					bFound = true;
					selGd = gd;
				}
			}
			
			if(bFound == true && selGd != null) {
				return selGd;
			}
		}
		return null;	}
	
	@Override
	public boolean SelectItem(long id) {
		return false;
	}
	
	/**
	 * Records the selection first. A folder reloads the list with only that folder's MediaStore
	 * rows and returns false. A file invalidates the views and returns true, meaning the caller
	 * should play it. Unlike Refresh, this doesn't reset the group-by value.
	 */
	@Override
	public boolean SelectItem(GridData item) {
		
		boolean isPlay = false;
		if(item != null) {
			set_sel(item);
			if(item.isDirectory) {
				fill_list_from_mediastore(item);
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
				isPlay = true;
			}
		}
		return isPlay;
	}
	
	/**
	 * True only when something is selected and the group-by value is nonzero.
	 */
	@Override
	public boolean IsCanBackFromSelectedItem() {
		
		GridData sel = get_sel();
		if(sel != null) {
			if(getGroupBy() != 0) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean GoBackFromSelectedItem() {
		
		return false;
	}

	/**
	 * Exact, case-sensitive url match, unlike the case-insensitive lookups in getNextSelectedItem
	 * and getPreviousSelectedItem; it iterates without taking the itemList lock.
	 */
	@Override
	public boolean isItemExistByUrl(String url) {
		for(GridData gd : itemList) {
			if(gd.url.equals(url)) return true;
		}
		return false;
	}
	
	/**
	 * Linear search returning the first item with this id; items built from MediaStore carry the
	 * row's _ID.
	 */
	@Override
	public GridData getItem(long id) {
		
		GridData gd = null;
		for (Iterator<GridData> i = itemList.iterator(); i.hasNext();) {
			gd  = i.next();
			if(gd.id == id) return gd;
		}
		return null;
	}

	/**
	 * Adding, updating and deleting by id aren't supported by this adapter; each returns false.
	 */
	@Override
	public boolean AddItem(String name, String url, String user, String password, int channel_id, int preview, String image_file) {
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
	
	/**
	 * Finds the MediaStore row by its exact DATA path and deletes the first match; a failed query
	 * or no match leaves the store unchanged.
	 */
	private void DB_DeleteItem(GridData gd) {
		
		if(gd == null) return;

		Uri filesUri = MediaStore.Files.getContentUri("external");
		String[] projection = new String[] {
				MediaStore.Files.FileColumns._ID,
		};

		String selection = MediaStore.Video.Media.DATA + " = ?";

		String[] args = new String[] {
				gd.url
		};

		Cursor c = null;
		try {
			c = context.getContentResolver().query(filesUri, projection, selection, args, null);
		} catch (Exception e) {
			c = null;
		}
		if(c != null) {
			if (c.getCount() > 0) {

				c.moveToFirst();
				int colIdIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
				long rowId = c.getLong(colIdIndex);
				c.close();

				Uri uri = MediaStore.Files.getContentUri("external", rowId);
				if (uri != null) {
					context.getContentResolver().delete(uri, null, null);
				}
			} else c.close();
		}
	}
	
	/**
	 * Same registration as the scan's second pass, minus the result: insert first, then on a null
	 * or throwing insert update the single row with this DATA path. Nothing changes if zero or
	 * several rows match.
	 */
	private void DB_InsertItem(GridData gd) {
		
		if(gd == null) return;

		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);

		Uri filesUri = MediaStore.Files.getContentUri("external");

		String sff = gd.url;
		String separator = System.getProperty("file.separator");
		String filename;
		int lastSeparatorIndex = sff.lastIndexOf(separator);
		if (lastSeparatorIndex == -1) {
			filename = sff;
		} else {
			filename = sff.substring(lastSeparatorIndex + 1);
		}
		int extensionIndex = filename.lastIndexOf(".");
		if (extensionIndex != -1) {
			filename = filename.substring(0, extensionIndex);
		}

		ContentValues content = new ContentValues(4);
		content.put(MediaStore.Video.VideoColumns.TITLE, filename);
		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
		content.put(MediaStore.Video.VideoColumns.DATA, gd.url);

		Uri uri = null;
		try {
			uri = context.getContentResolver().insert(filesUri, content);
		} catch(Exception e) { uri = null; }
		if(uri == null) {

			// already known: update the existing row instead
			String[] projection2 = new String[] {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Video.Media.TITLE
			};

			String selection2 = MediaStore.Video.Media.DATA + " = ?";

			String[] args2 = new String[] {
					gd.url
			};

			Cursor c = null;
			try {
				c = context.getContentResolver().query(filesUri, projection2, selection2, args2, null);
			} catch (Exception e) {
				c = null;
			}
			if(c != null) {
				if (c.getCount() == 1) {

					c.moveToFirst();
					int colIdIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
					long rowId = c.getLong(colIdIndex);
					c.close();

					uri = MediaStore.Files.getContentUri("external", rowId);
					if (uri != null) {
						context.getContentResolver().update(uri, content, null, null);
					}
				} else c.close();
			}
		}
	}
	
	/**
	 * A listed folder isn't removed itself. Only the entries fill_list_from_dir finds one level
	 * down, matching files and subfolders holding such files, are deleted. A non-empty subfolder
	 * fails File.delete and stays. The folder succeeds if any entry was deleted or if none of them
	 * existed. This listing also moves mDir to the folder.
	 */
	@Override
	public boolean DeleteItem(GridData gd) {
		
		boolean result = false;
		if(gd == null) return result;
		
		File f = new File(gd.url);
		if(f.exists()) {
			if(gd.isDirectory) {
				ArrayList<GridData> list_files = new ArrayList<GridData>();
				fill_list_from_dir(f, list_files);
				
				boolean is_no_exists = true;
				for(GridData gdf : list_files) {
					File fd = new File(gdf.url);
					if(fd.exists() == false) {
						DB_DeleteItem(gdf);
						dbItemInfo.setDeleteUrl(gdf.url);
					}
					else {
						is_no_exists = false;
					
						if(fd.delete()) {
							result = true;
							if(itemList != null) itemList.remove(gdf);
							
							DB_DeleteItem(gdf);
							dbItemInfo.setDeleteUrl(gdf.url);
						}
					}
				}
				if(is_no_exists == true) {
					result = true;
				}
			}
			else {
				if(f.exists() == false) {
					DB_DeleteItem(gd);
					dbItemInfo.setDeleteUrl(gd.url);
					result = true;
				}
				else {
					if(f.delete()) {
						result = true;
						
						DB_DeleteItem(gd);
						dbItemInfo.setDeleteUrl(gd.url);
					}
				}
			}
		} else {
			// A path already missing from disk counts as deleted: its MediaStore and item-info
			// records are dropped, and true is returned.
			if(gd.isDirectory) {
				ArrayList<GridData> list_files = new ArrayList<GridData>();
				fill_list_from_dir(f, list_files);
				for(GridData gdf : list_files) {
					DB_DeleteItem(gdf);
					dbItemInfo.setDeleteUrl(gdf.url);
				}
			}
			else {
				DB_DeleteItem(gd);
				dbItemInfo.setDeleteUrl(gd.url);
			}
			result = true;
		}
		// Any success removes the entry from the shown list and refreshes the view.
		if(result) {
			if(itemList != null) itemList.remove(gd);
			notifyDataSetChanged();
		}
		return result;
	}
	
	/**
	 * Return codes: -1 null item, -2 source missing, -4 bad name, -3 target exists, 0 renamed, 1
	 * rename failed. A name is rejected when empty or when it contains any of / \ * ? : < > |.
	 */
	@Override
	public int RenameItem(GridData gd, String setname) {

		if(gd == null) return -1;
		File f = new File(gd.url);
		if(f.exists() == false) return -2;

		String fileext = "";
		// The old extension of a file's name is kept. For example, "/sdcard/Movies/clip.m3u"
		// renamed to "new" becomes "/sdcard/Movies/new.m3u". A folder keeps none.
		int idx = gd.isDirectory ? -1 : f.getName().lastIndexOf('.');
		if(idx > -1) fileext = f.getName().substring(idx);

		if(setname.length() < 1
		|| setname.indexOf('/') != -1
		|| setname.indexOf('\\') != -1
		|| setname.indexOf('*') != -1
		|| setname.indexOf('?') != -1
		|| setname.indexOf(':') != -1
		|| setname.indexOf('<') != -1
		|| setname.indexOf('>') != -1
		|| setname.indexOf('|') != -1) {
			return -4;
		}

		File f2 = new File(f.getParent() + File.separator + setname + fileext);

		// The old folder contents are listed before the rename, because their paths stop existing
		// afterwards.
		ArrayList<GridData> list_files_old = new ArrayList<GridData>();
		ArrayList<GridData> list_files_new = new ArrayList<GridData>();

		if(gd.isDirectory) {
			fill_list_from_dir(f, list_files_old);
		}

		if(f2.exists()) return -3;
		boolean result = f.renameTo(f2);
		if(result) {

			// A file's old MediaStore row is removed while gd.url still holds the old path, since
			// DB_DeleteItem finds rows by that path.
			if(gd.isDirectory == false) {
				DB_DeleteItem(gd);
			}

			String url_prev = gd.url;
			gd.url = f2.getAbsolutePath();
			gd.name = f2.getName();

			// The old children's MediaStore rows are dropped, the renamed folder is listed again,
			// and its files are inserted. Item-info records move by matching entry names, which
			// carry no extension. So after renaming folder a to b, "/a/x.m3u" and "/b/x.m3u" both
			// have name "x", and the record moves. Old entries left unmatched lose their records.
			if(gd.isDirectory) {

				for(GridData gdf : list_files_old) {
					DB_DeleteItem(gdf);
				}
				fill_list_from_dir(f2, list_files_new);

				for(GridData gdf : list_files_new) {
					// subfolders are listed too, but only files go into the media store
					if(gdf.isDirectory == false) DB_InsertItem(gdf);
					GridData gd_renamed_old = null;
					for(GridData gd_old : list_files_old) {
						if(gd_old.name.equals(gdf.name)) {
							if(dbItemInfo.setRenameUrl(gd_old.url, gdf.url)) {
								gd_renamed_old = gd_old;
							}
						}
					}
					if(gd_renamed_old != null) {
						list_files_old.remove(gd_renamed_old);
					}
				}

				// Delete renamed from DB
				for(GridData gd_old : list_files_old) {
					dbItemInfo.setDeleteUrl(gd_old.url);
				}
			}
			else {
				DB_InsertItem(gd);
				dbItemInfo.setRenameUrl(url_prev, gd.url);
			}

			notifyDataSetChanged();
		} else {
			if(f.canWrite() == false) return 1;
		}
		return result ? 0 : 1;
	}
	
	/**
	 * Rebuilds itemList from MediaStore rows with the extension's MIME type. A continue inside the
	 * do-while jumps to moveToNext, so skipped rows don't stop the loop.
	 */
	private void fill_list_from_mediastore(GridData gdParent) {
		
		synchronized(itemList) {
		
		String query = getQuery();

		clearList();

		ContentResolver cr = context.getContentResolver();

		Cursor cur_video = null;

		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.MIME_TYPE
		};
		String sortOrder = null;
		String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);
		String[] selectionArgsM3U = new String[] {
				mimeType
		};

		try {
			cur_video = cr.query(uri, projection, selectionMimeType, selectionArgsM3U, sortOrder);
		} catch(Exception e) { e.printStackTrace(); return; }
		String duration = "";

		if (cur_video != null && cur_video.moveToFirst()) {
			do {
				try {

				long id = cur_video.getLong(cur_video.getColumnIndex(MediaStore.Video.Media._ID));
				
				String filePath = cur_video.getString(cur_video.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

				if(filePath == null || filePath.isEmpty()) continue;

				try {
					// The parent path is everything before the last '/', compared
					// case-insensitively with the folder's url. A path without '/' makes
					// substring(0, -1) throw, and that row is skipped.
					String fileBasePath = filePath.substring(0, filePath.lastIndexOf("/"));
					if(gdParent != null && fileBasePath.equalsIgnoreCase(gdParent.url) == false) continue;
				} catch(IndexOutOfBoundsException exc) { exc.printStackTrace(); continue; }
				
				String gd_name = filePath.substring(filePath.lastIndexOf("/") + 1);
				
				File f = new File(filePath);
				if(f == null) continue;
				if(f.exists() == false) continue;

				String gd_url = filePath;
				
				String gd_title = f.getName();
				
				// The title is lowercased but the query is compared as given, so
				// "/sdcard/Clip.m3u" matches the query "clip".
				if(query != null && gd_title != null) {
					String sl = gd_title.toLowerCase();
					if(sl.contains(query) == false) continue;
				}

				if(gd_title == null || gd_title.isEmpty()) gd_title = gd_name;
				
				if(gd_url != null && gd_url.isEmpty() == false) {

					FileItem gd = new FileItem(gd_title, gd_url, "", "", 0, 0, "", id);
					if(gd != null) {
						
						gd.lastModified = f.lastModified(); // milliseconds count

						// Convert duration format if int
						if(duration != null && duration.isEmpty() == false) {
							if(duration.contains(":") == false) duration = convertStreamPositionToTime((Long.parseLong(duration) / 1000));
							if(duration.isEmpty() == false) {
								gd.addAdditionalInfo("", duration);
							}
						}

						// Resume position and resolution come from the item-info database, keyed
						// by the file path.
						gd.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(gd_url);
						gd.fileResolution = dbItemInfo.getItemResolution(gd_url);

						if(gd != null) itemList.add(gd);
					}
				}
				} catch(IllegalArgumentException e) { e.printStackTrace(); }
				
			} while(cur_video.moveToNext());
			cur_video.close();
		} else if(cur_video != null) {
			cur_video.close();
		}

		if(itemList != null && itemList.isEmpty() == false) {
			int nOrder = SharedSettings.getInstance().getIntValueForKey("SortOrder");
			Collections.sort(itemList, new GridData.GridDataComparator(nOrder));
		}

			
		}
	}

	/**
	 * True for mRootDir itself. When at least two drives are known, true also for the parent of
	 * any drive after the first: with drives [/sdcard, /storage/card], the directory /storage
	 * counts as a root.
	 */
	private boolean isRootDir(File dir) {
		if(dir == null) return false;
		boolean ret = mRootDir.compareTo(dir) == 0;
		if(ret == false) {
		
		List<StorageDrives.StorageInfo> list_drives = stor_drives.get_storInfo();
		if(list_drives.size() >= 2) {
			int i = 0;
			for(StorageDrives.StorageInfo si : list_drives) {
				i++;
				if(i == 1) continue;
				String path = si.path;
				File f = new File(path);
				File fp = f.getParentFile();
				if(fp != null && fp.compareTo(dir) == 0) {
					return true;
				}
			}
			return false;
		}
		
		}
		return ret;
	}

	/**
	 * Depth-first search that returns true at the first non-hidden file with the extension
	 * anywhere below. Hidden folders are still searched, because only file names are checked for a
	 * leading dot. An unreadable folder (null listing) counts as having no files.
	 */
	private boolean isFilesToPlayRecursive(File dir) {
		if(dir == null || dir.isDirectory() == false) return false;
		
		File[] listFiles = dir.listFiles();

		if(listFiles == null) return false;

		for (File f : listFiles) {
			if(f == null) { return false; }
			if(f.isDirectory() == true) {
				if(isFilesToPlayRecursive(f) == true) return true;
			}
			else {
				String sfile = f.getName();
				if (sfile != null && sfile.startsWith(".") == false 
				&& (sfile.endsWith("." + mFileExt))) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isFilesToPlayNonRecursive(File dir) {

		if(dir == null || dir.isDirectory() == false) return false;

		// Accepts every folder and each non-hidden file ending in the extension; the walk below
		// returns true at the first accepted non-folder it meets.
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File f) {
				boolean result = false;
				if(f != null) {
					if(f.isDirectory()) result = true;
					else {
						String sfile = f.getName();
						if (sfile != null && sfile.startsWith(".") == false && (sfile.endsWith("." + mFileExt))) {
							result = true;
						}
					}
				}
				
				return result;
			}
		};

		File[] listFiles = dir.listFiles(filter);
		
		if(listFiles == null) return false;

		List<File> queue = new LinkedList<File>();
		queue.addAll(Arrays.asList(listFiles));

		if(queue.isEmpty()) return false;

		for (ListIterator<File> itr = queue.listIterator(); itr.hasNext();) {
			File file = itr.next();
			if(file == null) continue;
			if (file.isDirectory() == false) {
				return true;
			} else {
				itr.remove();
				File[] sublistFiles = file.listFiles(filter);
				if (sublistFiles != null) {
					for (File f : sublistFiles) {
						itr.add(f);
					}
				}
			}
		}

		return false;
	}
	
	private void set_root_dir() {
		mDir = mRootDir;		
	}
	
	/**
	 * Appends to list_files and never clears it. Hidden names are skipped, files need the
	 * extension, and folders are kept only when isFilesToPlayRecursive finds a playable file below
	 * them. A null or root directory resets mDir to the root; any other directory becomes mDir.
	 */
	public void fill_list_from_dir(File dir, List<GridData> list_files) {
		
		if(dir == null || isRootDir(dir)) {
			set_root_dir();
		}
		else {
			mDir = dir;
		}
		if(mDir==null) return;
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		};
		String[] str_files = mDir.list(filter);
		
		if(str_files != null) {
			
			// The ".." entry is made only below a root and is stored in m_prev, not in the list.
			// Its url is the current directory itself.
			if(mDir.getParentFile() != null && isRootDir(mDir) == false) {
				GridData gd = new GridData("..", mDir.getAbsolutePath(), "", "", 0, 0, "");
				gd.isBack = true;
				gd.isDirectory = true;
				gd.isUpdate = true;
				m_prev = gd;
			}

			for(String sfile : str_files) {
				File f = new File(mDir.getAbsolutePath(), sfile);
				
				if(sfile.startsWith(".")) continue;
				
				boolean is_found = false;
				if (f.isDirectory() == false) {
					if(sfile.endsWith("." + mFileExt)) is_found = true;
					if(is_found == false) {
						continue;
					}
				}

				// The name drops the last dot part, so folder "a.b" shows as "a". The url set
				// below is the full absolute path.
				FileItem gd = new FileItem(removeExtension(sfile), sfile, "", "", 0, 0, "");
				if(gd != null) {
					if(f.isDirectory()) {
						gd.isDirectory = true;
						gd.isUpdate = true;
						
						if(isFilesToPlayRecursive(f) == false) {
							continue;
						}
					}
					gd.url = f.getAbsolutePath();
					
					gd.lastModified = f.lastModified(); // milliseconds count

					list_files.add(gd);
				}
			}
			
			// At a root, each drive after the first that exists is added by its display name. A
			// drive that is a folder is added only when it holds a playable file.
			if(isRootDir(mDir)) {

				List<StorageDrives.StorageInfo> list_drives = stor_drives.get_storInfo();
				
				if(list_drives != null && list_drives.size() > 1) {
				
				int i = 0;
				for(StorageDrives.StorageInfo si : list_drives) {
					i++;
					if(i == 1) continue; // skip the first drive
					String sfile = si.path;
					File f = new File(sfile);
					if(f != null && f.exists()) {
						FileItem gd = new FileItem(si.getDisplayName(), sfile, "", "", 0, 0, "");
						if(gd != null) {
							if(f.isDirectory()) {
								gd.isDirectory = true;
								gd.isUpdate = true;
								
								if(isFilesToPlayRecursive(f) == false) {
									continue;
								}
							}
							gd.url = f.getAbsolutePath();
							gd.lastModified = f.lastModified(); // milliseconds count
							list_files.add(gd);
						}
					}
				}

				}

			}
			
		}
	}
	
	/**
	 * Returns the last path part without its final dot part: "/sdcard/x.y/clip.m3u" gives "clip",
	 * "clip" stays "clip", and ".hidden" gives an empty string.
	 */
	private String removeExtension(String s) {

	    String separator = System.getProperty("file.separator");
	    String filename;

	    // Remove the path upto the filename.
	    int lastSeparatorIndex = s.lastIndexOf(separator);
	    if (lastSeparatorIndex == -1) {
	        filename = s;
	    } else {
	        filename = s.substring(lastSeparatorIndex + 1);
	    }

	    // Remove the extension.
	    int extensionIndex = filename.lastIndexOf(".");
	    if (extensionIndex == -1)
	        return filename;

	    return filename.substring(0, extensionIndex);
	}

	/**
	 * Seconds to text: 125 gives "02:05", and 3725 gives 1 h, 2 min, 5 s, so "01:02:05". Zero or
	 * negative input returns an empty string.
	 */
	private String convertStreamPositionToTime(long Time) {
		long tns = Time;
		long thh = tns / 3600;
		long tmm = (tns % 3600) / 60;
		long tss = tns % 60;
		String sTime = "";
        if(thh <= 0 && tmm <= 0 && tss <= 0) ;
        else if(thh <= 0) sTime = String.format("%02d:%02d", tmm, tss);
        else sTime = String.format("%02d:%02d:%02d", thh, tmm, tss);

        return sTime;
	}
	
	/**
	 * Per-path record whose count starts at 1 and is raised by MediaViewInfoComparator.
	 */
	class MediaViewInfo {
		String filePath = "";
		String mimeType = "";
		String title    = "";
		String thumbPath = "";
		long   thumbId = -1;
		int    count = 1;
	}
	
	/**
	 * Orders by filePath; each comparison of two equal paths adds one to both counts, so the
	 * totals depend on how many comparisons the sort makes.
	 */
	class MediaViewInfoComparator implements Comparator<MediaViewInfo> 
	{
		@Override
		public int compare(MediaViewInfo m1, MediaViewInfo m2) {
			
			if(m1.filePath.compareTo(m2.filePath) == 0) {
				m1.count++;
				m2.count++;
			}
			
			return m1.filePath.compareTo(m2.filePath);
		}
	};
}
