/*
 * Stand-in for the player SDK's MediaPlayerConfig (the SDK is served nowhere): the settings that
 * MediaPlayer and Thumbnailer of this stand-in read, with the accessors the project calls.
 */
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {
    private int mode = 0;
    private String connectionUrl = "";
    private int dataReceiveTimeout = 0;
    private String recordPath = "";
    private int recordFlags = 0;
    private int recordSplitTime = 0;
    private int recordSplitSize = 0;
    private String recordPrefix = "";

    public MediaPlayerConfig() {
        resetToDefault();
    }

    public MediaPlayerConfig(MediaPlayerConfig src) {
        mode = src.mode;
        connectionUrl = src.connectionUrl;
        dataReceiveTimeout = src.dataReceiveTimeout;
        recordPath = src.recordPath;
        recordFlags = src.recordFlags;
        recordSplitTime = src.recordSplitTime;
        recordSplitSize = src.recordSplitSize;
        recordPrefix = src.recordPrefix;
    }

    public void resetToDefault() {
        mode = 0;
        connectionUrl = "";
        dataReceiveTimeout = 30000;
        recordPath = "";
        recordFlags = 0;
        recordSplitTime = 0;
        recordSplitSize = 0;
        recordPrefix = "";
    }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String url) { this.connectionUrl = url; }
    public int getDataReceiveTimeout() { return dataReceiveTimeout; }
    public void setDataReceiveTimeout(int ms) { this.dataReceiveTimeout = ms; }
    public String getRecordPath() { return recordPath; }
    public void setRecordPath(String path) { this.recordPath = path; }
    public int getRecordFlags() { return recordFlags; }
    public void setRecordFlags(int flags) { this.recordFlags = flags; }
    public int getRecordSplitTime() { return recordSplitTime; }
    public void setRecordSplitTime(int seconds) { this.recordSplitTime = seconds; }
    public int getRecordSplitSize() { return recordSplitSize; }
    public void setRecordSplitSize(int megabytes) { this.recordSplitSize = megabytes; }
    public String getRecordPrefix() { return recordPrefix; }
    public void setRecordPrefix(String prefix) { this.recordPrefix = prefix; }
}
