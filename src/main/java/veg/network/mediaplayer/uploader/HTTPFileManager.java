package veg.network.mediaplayer.uploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Temp files of one request, kept as hidden files in the upload folder: an upload's rename into
 * that folder then stays on one file system, and the folder's listing skips them. clear() deletes
 * those still there.
 */
class HTTPFileManager implements NanoHTTPD.TempFileManager {
	private final List<File> files = new ArrayList<File>();

	@Override
	public NanoHTTPD.TempFile createTempFile() throws Exception {
		final File file = File.createTempFile(".upload-", ".tmp", MyHTTPServer.uploadDir.directory);
		files.add(file);
		return new NanoHTTPD.TempFile() {
			@Override
			public void delete() {
				file.delete();
			}

			@Override
			public String getName() {
				return file.getAbsolutePath();
			}
		};
	}

	@Override
	public void clear() {
		for (File f : files)
			f.delete();
		files.clear();
	}
}
