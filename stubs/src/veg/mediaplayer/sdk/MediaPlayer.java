/*
 * Stand-in for the player SDK's MediaPlayer, a player and decoder that is served nowhere and is
 * not rebuilt here. It is a plain View that decodes nothing. It behaves as a player does towards
 * its caller: Open returns at once and the connection is reported from the player's own thread,
 * which keeps reporting its status while the player is open; recording copies the bytes of the
 * connection URL's source (a local path, a file: or an http: URL) into a new file under the
 * record path.
 */
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaPlayer extends View {

    public interface MediaPlayerCallback {
        int Status(int arg);
        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    public enum PlayerState { Opening, Opened, Started, Paused, Stopped, Closing, Closed }

    public static final class PlayerModes {
        public static final int PP_MODE_RECORD = 1;
    }

    public enum PlayerNotifyCodes {
        CP_CONNECT_STARTING(101), CP_CONNECT_SUCCESSFUL(102), CP_CONNECT_FAILED(103),
        CP_PLAY_STARTED(104), CP_PLAY_STATUS(105), CP_STOPPED(106),
        CP_RECORD_STARTED(201), CP_RECORD_STOPPED(202), CP_RECORD_CLOSED(203),
        CP_UNKNOWN(0);
        private final int value;
        PlayerNotifyCodes(int value) { this.value = value; }
        public int getValue() { return value; }
        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value)
                    return code;
            }
            return CP_UNKNOWN;
        }
    }

    public enum PlayerRecordFlags {
        PP_RECORD_NO_START(0x01), PP_RECORD_SPLIT_BY_TIME(0x02), PP_RECORD_SPLIT_BY_SIZE(0x04);
        private final int value;
        PlayerRecordFlags(int value) { this.value = value; }
        public static int forType(PlayerRecordFlags flag) { return flag.value; }
    }

    public enum PlayerRecordStat {
        PP_RECORD_STAT_LASTERROR(0);
        private final int value;
        PlayerRecordStat(int value) { this.value = value; }
        public static int forType(PlayerRecordStat stat) { return stat.value; }
    }

    private static final int STATUS_PERIOD_MS = 100;

    private MediaPlayerConfig config = new MediaPlayerConfig();
    private volatile PlayerState state = PlayerState.Closed;
    private volatile MediaPlayerCallback callback = null;
    private Thread worker = null;
    private boolean playOnOpen = false;
    private boolean recording = false;
    private long recordLastError = 0;

    public MediaPlayer(Context context, boolean useSurfaceView) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public MediaPlayerConfig getConfig() {
        return config;
    }

    public PlayerState getState() {
        return state;
    }

    public synchronized void Open(MediaPlayerConfig cfg, MediaPlayerCallback cb) {
        if (worker != null)
            Close();
        if (cfg != config)
            config = new MediaPlayerConfig(cfg);
        callback = cb;
        playOnOpen = false;
        state = PlayerState.Opening;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndReport();
            }
        }, "MediaPlayer");
        worker.start();
    }

    private void connectAndReport() {
        report(PlayerNotifyCodes.CP_CONNECT_STARTING);
        PlayerNotifyCodes status = PlayerNotifyCodes.CP_PLAY_STATUS;
        if (!isReadable(config.getConnectionUrl())) {
            // a failed connection stays Closing, and keeps saying so, until the caller closes
            state = PlayerState.Closing;
            status = PlayerNotifyCodes.CP_CONNECT_FAILED;
            report(status);
        } else {
            synchronized (this) {
                if (state == PlayerState.Opening)
                    state = playOnOpen ? PlayerState.Started : PlayerState.Opened;
            }
            report(PlayerNotifyCodes.CP_CONNECT_SUCCESSFUL);
            if (config.getMode() == PlayerModes.PP_MODE_RECORD
                    && (config.getRecordFlags() & PlayerRecordFlags.PP_RECORD_NO_START.value) == 0)
                RecordStart();
        }
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(STATUS_PERIOD_MS);
            } catch (InterruptedException e) {
                break;
            }
            report(status);
        }
    }

    private void report(PlayerNotifyCodes code) {
        MediaPlayerCallback cb = callback;
        if (cb != null)
            cb.Status(code.getValue());
    }

    /** Plays once opened; asked while the player is still opening, it plays as soon as it opens. */
    public synchronized void Play() {
        if (state == PlayerState.Opening)
            playOnOpen = true;
        else if (state == PlayerState.Opened || state == PlayerState.Paused || state == PlayerState.Stopped) {
            state = PlayerState.Started;
            report(PlayerNotifyCodes.CP_PLAY_STARTED);
        }
    }

    /**
     * The rate is ignored because this stub plays nothing, whereas the SDK's player changes its
     * playback speed.
     */
    public void setFFRate(int rate) {
    }

    public void Close() {
        Thread t;
        synchronized (this) {
            if (state == PlayerState.Closed && worker == null)
                return;
            state = PlayerState.Closing;
            t = worker;
            worker = null;
        }
        if (t != null) {
            t.interrupt();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        RecordStop();
        report(PlayerNotifyCodes.CP_STOPPED);
        if (config.getMode() == PlayerModes.PP_MODE_RECORD)
            report(PlayerNotifyCodes.CP_RECORD_CLOSED);
        state = PlayerState.Closed;
        callback = null;
    }

    public void RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
        config.setRecordPath(path);
        config.setRecordFlags(flags);
        config.setRecordSplitTime(splitTime);
        config.setRecordSplitSize(splitSize);
        config.setRecordPrefix(prefix);
    }

    public void RecordStart() {
        String url = config.getConnectionUrl();
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot) : ".mp4";
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        File out = new File(config.getRecordPath(), config.getRecordPrefix() + stamp + ext);
        try (InputStream in = openSource(url); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            recordLastError = 0;
        } catch (IOException e) {
            recordLastError = -1;
            out.delete();
            report(PlayerNotifyCodes.CP_RECORD_STOPPED);
            return;
        }
        recording = true;
        report(PlayerNotifyCodes.CP_RECORD_STARTED);
    }

    public void RecordStop() {
        if (recording) {
            recording = false;
            report(PlayerNotifyCodes.CP_RECORD_STOPPED);
        }
    }

    public long RecordGetStat(int stat) {
        return stat == PlayerRecordStat.PP_RECORD_STAT_LASTERROR.value ? recordLastError : 0;
    }

    static boolean isReadable(String url) {
        try (InputStream in = openSource(url)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static InputStream openSource(String url) throws IOException {
        if (url == null || url.isEmpty())
            throw new IOException("no source");
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"))
            return new URL(url).openStream();
        return new FileInputStream(url);
    }
}
