/*
 * Body of the recorder thread. It checks free space on the first storage entry against the
 * configured record quota, opens the owner's player and blocks until Status signals. It then polls
 * once per second until it is told to finish or the player closes, and finally stops and closes
 * the recording.
 */
package veg.network.mediaplayer.logic;

import java.util.List;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;

class RecorderWorker implements Runnable {
    /**
     * Written from other threads, by Recorder.Close and by Status on CP_RECORD_CLOSED, so it is
     * volatile and the loop sees the change.
     */
    public volatile boolean finish = false;

    private Recorder owner = null;
    private Recorder.RecorderCallback callbackRecorder = null;
    private MediaPlayer.MediaPlayerCallback callbackPlayer = null;
    private StorageDrives stor_drives = null;
    private String TAG = "Thread:";

    public RecorderWorker(Recorder owner,
                          Recorder.RecorderCallback callbackRecorder,
                          MediaPlayer.MediaPlayerCallback callbackPlayer,
                          String TAG) {
        this.owner = owner;
        this.callbackRecorder = callbackRecorder;
        this.callbackPlayer = callbackPlayer;
        this.TAG = this.TAG + TAG;
        this.stor_drives = new StorageDrives(MainActivity.sMainActivity);

    }

    @Override
    public void run() {
        long rec_free;

        // Only the first storage entry is checked; with none listed, both quota checks are
        // skipped.
        stor_drives.update_stor_space();
        List<StorageDrives.StorageInfo> si_list = stor_drives.get_storInfo();

        // check for enough record quota
        if (si_list.size() > 0) {
            StorageDrives.StorageInfo si = si_list.get(0);
            rec_free = stor_drives.get_storFreeMemory(si.path);
            // Too little space reports error -2 and notifies waitOpen before returning. A caller
            // waiting on the object Open returned is released without the player ever being
            // opened.
            if (rec_free < SharedSettings.getInstance().RecordQuota) {
                this.callbackRecorder.onError(owner.recorder, -2);
                finish = true;
                synchronized (owner.waitOpen) {
                    owner.waitOpen.notifyAll();
                }
                return;
            }
        }

        owner.recorderConfig.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
        // The thread then blocks until Status notifies waitInternalOpen; an interrupt just ends
        // the wait early.
        owner.recorder.Open(owner.recorderConfig, callbackPlayer);
        synchronized (owner.waitInternalOpen) {
            try {
                owner.waitInternalOpen.wait();
            } catch (InterruptedException iw) {
            }
        }

        synchronized (owner.waitOpen) {
            owner.waitOpen.notifyAll();
        }

        if (callbackRecorder != null) callbackRecorder.Openned(owner.recorder);

        while (true) {
            if (finish) {
                break;
            }
            if (this.callbackRecorder != null) this.callbackRecorder.Update(owner.recorder);

            // check for enough record quota
            if (si_list.size() > 0) {
                StorageDrives.StorageInfo si = si_list.get(0);
                rec_free = stor_drives.get_storFreeMemory(si.path);
                // Running out of space mid-recording stops and closes the player here and reports
                // Stopped and Closed. The method returns so the shutdown below is not repeated.
                if (rec_free < SharedSettings.getInstance().RecordQuota) {
                    this.callbackRecorder.onError(owner.recorder, -2);
                    finish = true;
                    owner.recorder.RecordStop();
                    this.callbackRecorder.Stopped(owner.recorder);
                    owner.recorder.Close();
                    this.callbackRecorder.Closed(owner.recorder);
                    return;
                }
            }

            try { Thread.sleep(1000);} catch (InterruptedException iw) { }

            boolean restart = false;
            // A player that has closed or is closing on its own ends the loop, with Stopped
            // reported.
            if (owner.recorder.getState() == MediaPlayer.PlayerState.Closing ||
                owner.recorder.getState() == MediaPlayer.PlayerState.Closed) {
                restart = true;
            }
            if (restart) {
                if (callbackRecorder != null) callbackRecorder.Stopped(owner.recorder);
                break;
            }
        } // while (true)

        owner.recorder.RecordStop();
        owner.recorder.Close();

        if (callbackRecorder != null) callbackRecorder.Closed(owner.recorder);
        // finish is reset so that the flag reads false after a normal shutdown.
        this.finish = false;
    }
}
