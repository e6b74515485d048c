/*
 * Supplies NanoHTTPD with the HTTPFileManager that creates upload temp files.
 */
package veg.network.mediaplayer.uploader;

import fi.iki.elonen.NanoHTTPD;

class HTTPFileManagerFactory implements NanoHTTPD.TempFileManagerFactory {

	@Override
	public NanoHTTPD.TempFileManager create() {
		return new HTTPFileManager();
	}

}
