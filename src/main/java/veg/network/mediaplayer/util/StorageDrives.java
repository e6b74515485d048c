package veg.network.mediaplayer.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storages: the primary external storage first, then the other volumes that hold the
 * app's external files folder.
 */
public class StorageDrives {

	public static class StorageInfo {
		public final String path;

		StorageInfo(String path) {
			this.path = path;
		}

		public String getDisplayName() {
			return new File(path).getName();
		}
	}

	private Context context;
	private List<StorageInfo> storInfo = new ArrayList<StorageInfo>();

	public StorageDrives(Context context) {
		this.context = context;
	}

	public void update_stor_space() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		File primary = Environment.getExternalStorageDirectory();
		if (primary != null)
			list.add(new StorageInfo(primary.getAbsolutePath()));
		File[] dirs = context.getExternalFilesDirs(null);
		// The first entry lies on the primary storage; the others are cut back to their volume.
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] == null)
				continue;
			String path = dirs[i].getAbsolutePath();
			int idx = path.indexOf("/Android/");
			list.add(new StorageInfo(idx > 0 ? path.substring(0, idx) : path));
		}
		storInfo = list;
	}

	public List<StorageInfo> get_storInfo() {
		return storInfo;
	}

	/** Free bytes that this app may use on the storage holding path. */
	public long get_storFreeMemory(String path) {
		return new File(path).getUsableSpace();
	}
}
