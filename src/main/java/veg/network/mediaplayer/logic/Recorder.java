/*
 * Runs a MediaPlayer in record mode on a background thread and relays its events. Open builds a
 * RecorderWorker thread that opens the player, and returns waitOpen, which the worker notifies
 * once opening has settled or the storage check has failed. Status is registered as the player
 * callback. It forwards each event, releases the worker's wait on waitInternalOpen and turns
 * record codes into RecorderCallback calls. Start, Stop and Close act only while a worker thread
 * exists, and Close joins that thread.
 */
package veg.network.mediaplayer.logic;

import android.content.Context;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;

public class Recorder implements MediaPlayer.MediaPlayerCallback {
    protected transient Context context = null;
    protected transient RecorderCallback callbackRecorder = null;
    protected transient MediaPlayer.MediaPlayerCallback callbackPlayer = null;
    protected MediaPlayer recorder = null;
    protected RecorderConfig recorderConfig = null;
    protected RecorderWorker recorderWorker = null;
    protected Thread recorderThread = null;
    /**
     * waitOpen is handed out by Open and notified by the worker; waitInternalOpen is notified by
     * Status so the worker can leave its wait after calling Open on the player.
     */
    protected Object waitOpen = new Object();
    protected Object waitInternalOpen = new Object();
    protected Object waitStartClose = new Object();
    private final String TAG = "Recorder("+this.hashCode()+")";

    public Recorder(Context context) {
        this.context = context;
        // Defaults are an empty record path, PP_RECORD_NO_START flags, record mode, and a split
        // time and split size of zero.
        this.recorderConfig = new RecorderConfig();
        this.recorderConfig.setRecordPath("");
        int record_flags = MediaPlayer.PlayerRecordFlags.forType(
                MediaPlayer.PlayerRecordFlags.PP_RECORD_NO_START);
        this.recorderConfig.setRecordFlags(record_flags);
        this.recorderConfig.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
        this.recorderConfig.setRecordSplitTime(0);
        this.recorderConfig.setRecordSplitSize(0);
        recorder = new MediaPlayer(context, false);
    }

    public RecorderConfig getConfig() { return recorderConfig; }
    public MediaPlayer.PlayerState getState() {
        return (recorder == null) ? MediaPlayer.PlayerState.Closed : recorder.getState();
    }
    public MediaPlayer getPlayer() { return recorder; }

    public Object Open(RecorderConfig config,
                       RecorderCallback callbackRecorder,
                       MediaPlayer.MediaPlayerCallback callbackPlayer) {
        // A second Open first tears down the running worker; Close clears recorderThread in both
        // of its branches, so a new worker is always built here.
        if (recorderThread!= null) Close();

        if (recorderThread == null) {
            if (config != null) {
                // A supplied config replaces the current one through the copy constructor, with
                // the mode forced back to record; a null config keeps the previous settings.
                this.recorderConfig = new RecorderConfig(config);
                this.recorderConfig.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
            }
            this.callbackPlayer = callbackPlayer;
            this.callbackRecorder = callbackRecorder;
            // The Recorder itself is passed as the player callback, so Status sees each event
            // before forwarding it to callbackPlayer.
            this.recorderWorker = new RecorderWorker(this, callbackRecorder, this, TAG);
            this.recorderWorker.finish = false;
            this.recorderThread = new Thread(this.recorderWorker, "RecorderThread");
            this.recorderThread.start();
        }
        return waitOpen;
    }
    public void Close() {
        if (recorderThread != null && recorderWorker != null && getState() != MediaPlayer.PlayerState.Closed) {
            synchronized (this.waitStartClose) {
                this.waitStartClose.notifyAll();
            }
            // Setting finish makes the worker leave its loop at its next check; join then waits
            // while the worker finishes its current one-second sleep and stops and closes the
            // player.
            this.recorderWorker.finish = true;
            try {
                this.recorderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.recorderThread = null;
            this.recorderWorker = null;
        } else {
            this.recorderThread = null;
            this.recorderWorker = null;
        }
    }

    public void Start() {
        // Starting is refused when there is no worker, when the player is closed, closing or
        // opening, or when it is already started.
        if (recorderThread != null && recorderWorker != null && getState() != MediaPlayer.PlayerState.Closed
                && getState() != MediaPlayer.PlayerState.Closing && getState() != MediaPlayer.PlayerState.Opening
                && getState() != MediaPlayer.PlayerState.Started) {
            recorder.RecordStart();
            recorder.Play();
        }
    }

    public void Start(RecorderConfig config) {
        if (recorderThread != null && recorderWorker != null && getState() != MediaPlayer.PlayerState.Closed
                && getState() != MediaPlayer.PlayerState.Closing && getState() != MediaPlayer.PlayerState.Opening
                && getState() != MediaPlayer.PlayerState.Started) {
            // The record settings are copied into the held config and passed to RecordSetup before
            // RecordStart, so the new path, flags, split limits and prefix apply to this
            // recording.
            recorderConfig.setRecordPath(config.getRecordPath());
            recorderConfig.setRecordFlags(config.getRecordFlags());
            recorderConfig.setRecordSplitTime(config.getRecordSplitTime());
            recorderConfig.setRecordSplitSize(config.getRecordSplitSize());
            recorderConfig.setRecordPrefix(config.getRecordPrefix());
            recorder.RecordSetup(config.getRecordPath(), config.getRecordFlags(), config.getRecordSplitTime(), config.getRecordSplitSize(), config.getRecordPrefix());
            recorder.RecordStart();
            recorder.Play();
        }
    }

    public void Stop() {
        // Unlike Start, this check lets the Started state through.
        if (recorderThread != null && recorderWorker != null && getState() != MediaPlayer.PlayerState.Closed
                && getState() != MediaPlayer.PlayerState.Closing && getState() != MediaPlayer.PlayerState.Opening) {
            recorder.RecordStop();
        }
    }

    @Override
    public int Status(int arg) {
        if (this.callbackPlayer != null) callbackPlayer.Status(arg);

        // Any event reported once the player is past Opening and not Closed releases the worker
        // blocked on waitInternalOpen; an event during Opening leaves it waiting.
        if (recorder.getState() != MediaPlayer.PlayerState.Opening &&
            recorder .getState() != MediaPlayer.PlayerState.Closed) {
            synchronized (this.waitInternalOpen) {
                this.waitInternalOpen.notifyAll();
            }
        }

        MediaPlayer.PlayerNotifyCodes status = MediaPlayer.PlayerNotifyCodes.forValue(arg);
        switch(status) {
            case CP_RECORD_STARTED:
                if (callbackRecorder != null) callbackRecorder.Started(recorder);
                break;
            case CP_RECORD_STOPPED:
                if (callbackRecorder != null) {
                    // On a stop, a nonzero last-error statistic is reported through onError before
                    // Stopped.
                    long last_error = recorder.RecordGetStat(MediaPlayer.PlayerRecordStat.forType(MediaPlayer.PlayerRecordStat.PP_RECORD_STAT_LASTERROR));
                    if (last_error != 0) callbackRecorder.onError(recorder, last_error);
                    callbackRecorder.Stopped(recorder);
                }
                break;
            case CP_RECORD_CLOSED:
                if (callbackRecorder != null) callbackRecorder.Closed(recorder);
                // A closed recording ends the worker's polling loop; one reported after Close has
                // dropped the worker has no loop left to end.
                RecorderWorker worker = this.recorderWorker;
                if (worker != null) worker.finish = true;
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public int OnReceiveData(ByteBuffer data, int nSize, long videoStamp) {
        if (this.callbackPlayer != null) callbackPlayer.OnReceiveData(data, nSize, videoStamp);
        return 0;
    }

    public interface RecorderCallback {
        void Openned(MediaPlayer recorder);
        void Started(MediaPlayer recorder);
        void Stopped(MediaPlayer recorder);
        void Closed(MediaPlayer recorder);
        void Update(MediaPlayer recorder);
        void onError(MediaPlayer recorder, long error);
    }
}
