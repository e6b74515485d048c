/*
 * Stand-in for the player SDK's Thumbnailer (served nowhere, a decoder that is not rebuilt here).
 * It opens the url on its own thread and gives one plain frame, since nothing here decodes video,
 * and a StreamInfo description that names the file.
 */
package veg.mediaplayer.sdk;

import android.content.Context;

import java.nio.ByteBuffer;

public class Thumbnailer {

    public enum ThumbnailerState { Opening, Opened, Failed, Closed }

    public static class ThumbnailFrame {
        private final ByteBuffer data;
        private final int width;
        private final int height;

        ThumbnailFrame(ByteBuffer data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getData() { return data; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    private static final int FRAME_WIDTH = 160;
    private static final int FRAME_HEIGHT = 120;
    private static final long NOTIFY_LIMIT_MS = 10000;

    private volatile ThumbnailerState state = ThumbnailerState.Closed;
    private volatile boolean taken = false;
    private String url = "";

    public Thumbnailer(Context context) {
    }

    /**
     * The returned object is notified from the thumbnailer's thread, again and again, until the
     * caller reads the result or closes, since the caller may start waiting only after this returns.
     */
    public Object Open(final String url) {
        this.url = url;
        final Object waiter = new Object();
        state = ThumbnailerState.Opening;
        taken = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                state = MediaPlayer.isReadable(url) ? ThumbnailerState.Opened : ThumbnailerState.Failed;
                long end = System.currentTimeMillis() + NOTIFY_LIMIT_MS;
                while (!taken && System.currentTimeMillis() < end) {
                    synchronized (waiter) {
                        waiter.notifyAll();
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Thumbnailer");
        t.setDaemon(true);
        t.start();
        return waiter;
    }

    public ThumbnailerState getState() {
        if (state != ThumbnailerState.Opening)
            taken = true;
        return state;
    }

    public ThumbnailFrame getFrame() {
        taken = true;
        if (state != ThumbnailerState.Opened)
            return null;
        ByteBuffer data = ByteBuffer.allocateDirect(FRAME_WIDTH * FRAME_HEIGHT * 4);
        while (data.hasRemaining())
            data.put(new byte[] { (byte) 0x30, (byte) 0x60, (byte) 0x90, (byte) 0xff });
        data.rewind();
        return new ThumbnailFrame(data, FRAME_WIDTH, FRAME_HEIGHT);
    }

    public String getInfo() {
        taken = true;
        if (state != ThumbnailerState.Opened)
            return "";
        String name = url.substring(url.lastIndexOf('/') + 1).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<StreamInfo><name value=\"" + name + "\"/>"
                + "<VideoStreams><VideoStream><title value=\"" + name + "\"/><fps value=\"25\"/>"
                + "<width value=\"" + FRAME_WIDTH + "\"/><height value=\"" + FRAME_HEIGHT + "\"/>"
                + "</VideoStream></VideoStreams></StreamInfo>";
    }

    public void Close() {
        taken = true;
        state = ThumbnailerState.Closed;
    }
}
