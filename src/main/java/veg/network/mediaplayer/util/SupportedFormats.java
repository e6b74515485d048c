package veg.network.mediaplayer.util;

/**
 * File-name suffixes of the media the lists show; they are matched case-sensitively.
 */
public class SupportedFormats {
	public static final String[] VIDEO_SSFORMATS = {
		".mp4", ".m4v", ".mkv", ".avi", ".mov", ".3gp", ".ts", ".flv", ".wmv", ".webm", ".mpg", ".mpeg"
	};
	public static final String[] AUDIO_SSFORMATS = {
		".mp3", ".aac", ".m4a", ".wav", ".ogg", ".flac", ".wma"
	};
}
