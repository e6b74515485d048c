/*
 * Record-mode player configuration: the no-argument constructor starts from the parent's defaults,
 * and the copy constructor delegates to the parent.
 */
package veg.network.mediaplayer.logic;

import veg.mediaplayer.sdk.MediaPlayerConfig;

public class RecorderConfig extends MediaPlayerConfig {
    private static final String TAG = "RecorderConfig";

    public RecorderConfig() { resetToDefault(); }
    public RecorderConfig(RecorderConfig src) { super(src); }

    @Override
    public void resetToDefault() {
        super.resetToDefault();
    }
}
