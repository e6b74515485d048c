/*
 * A dialog fragment base that declares the listener contract for saving or cancelling a channel
 * entry and gives subclasses defaults to override: refreshPlayer reports true, isShowing reports
 * false, and setContentValues ignores its arguments.
 */
package veg.network.mediaplayer.dialog;

import android.app.DialogFragment;

public class AddChannelDialogBase extends DialogFragment {
    public static long IS_EDIT_ID = -1;

    public interface AddChannelDialogListener {
        void onSaveAddChannelDialog(String channelName,
                                    String channelUrl,
                                    String channelEpgId,
                                    String channelLogo,
                                    int    channelVideoFormat,
                                    int    channelAudioFormat,
                                    boolean isAutoDetectFormat,
                                    String channelUserAgent);
        void onCancelAddChannelDialog();
    }

    public boolean refreshPlayer() { return true; }
    public void setContentValues(String channelName, String channelUrl) {}
    public boolean isShowing() { return false; }
}
