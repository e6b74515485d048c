/*
 * Test helpers that act directly on views and on Robolectric's main looper. write creates files of
 * a given size. settle polls the grid's adapter until its scan ends. The gesture methods dispatch
 * synthetic MotionEvents at the centre of a visible item and advance the looper clock between
 * events, so GestureDetector sees real timings. Positions passed to the gesture methods must be on
 * screen, because centre looks up a child view by its offset from the first visible one.
 */
package veg.network.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import java.time.Duration;

/** What the tests do to the main screen: files put into storage, touches on a list's item as a finger
 * makes them, and a wait for the file scan. */
public final class ScreenDriver {
	private ScreenDriver() {
	}

	/**
	 * Creates any missing parent folders and fills the file with size zero bytes; returns the same
	 * file so callers can chain on it.
	 */
	public static java.io.File write(java.io.File file, int size) throws java.io.IOException {
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** Lets the main thread run until the grid's file scan has ended and its list is shown. */
	public static void settle(AbsListView grid) throws InterruptedException {
		// Waits at most about 20 seconds of wall time, then continues even if the scan is still
		// reported as running.
		long end = System.currentTimeMillis() + 20000;
		// The body runs before the first check, so at least one idle pass happens even when no
		// scan is reported.
		do {
			host.Start.idle(200);
		} while (isScanning(grid.getAdapter()) && System.currentTimeMillis() < end);
		host.Start.idle(300);
	}

	private static boolean isScanning(Object adapter) {
		// Any other adapter counts as not scanning, so settle then returns after a single pass.
		return adapter instanceof veg.network.mediaplayer.adapter.FilesList ? ((veg.network.mediaplayer.adapter.FilesList) adapter).isScanning()
				: adapter instanceof veg.network.mediaplayer.adapter.FilesListExt && ((veg.network.mediaplayer.adapter.FilesListExt) adapter).isScanning();
	}

	private static void send(View v, int action, long down, float x, float y) {
		// All events of one gesture share the down time; the event time is the current uptime,
		// which advance moves forward.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Events go to the list itself, not the child, so the list's own touch handling decides
		// which item the gesture hits.
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void advance(long ms) {
		// Moves Robolectric's paused main-looper clock by ms and runs what falls due in that span,
		// including GestureDetector's tap and long-press timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static float[] centre(AbsListView list, int position) {
		// getChildAt indexes only visible children. A position that is off screen gives null here
		// and a NullPointerException on the next line.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return new float[] { child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f };
	}

	public static void tap(AbsListView list, int position) {
		float[] c = centre(list, position);
		long down = SystemClock.uptimeMillis();
		send(list, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
		advance(50);
		send(list, MotionEvent.ACTION_UP, down, c[0], c[1]);
		// Waiting past the double-tap timeout lets the detector confirm a single tap instead of
		// waiting for a second one.
		advance(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	public static void doubleTap(AbsListView list, int position) {
		float[] c = centre(list, position);
		long down = SystemClock.uptimeMillis();
		send(list, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
		advance(30);
		send(list, MotionEvent.ACTION_UP, down, c[0], c[1]);
		// The second press follows the first release by 60 ms, well inside the double-tap timeout.
		advance(60);
		down = SystemClock.uptimeMillis();
		send(list, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
		advance(30);
		send(list, MotionEvent.ACTION_UP, down, c[0], c[1]);
		advance(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	public static void longPress(AbsListView list, int position) {
		float[] c = centre(list, position);
		long down = SystemClock.uptimeMillis();
		send(list, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
		// Holding past the long-press timeout lets the detector's timer fire before the release.
		advance(ViewConfiguration.getLongPressTimeout() + 200);
		send(list, MotionEvent.ACTION_UP, down, c[0], c[1]);
		advance(50);
	}

	/** A quick swipe from the item's left part to the right. */
	public static void swipeRight(AbsListView list, int position) {
		float[] c = centre(list, position);
		// Starts a third of the item's width left of centre. For an item 300 wide, that is 100
		// left of centre; five moves of 40 px every 10 ms end 200 px to the right, about 4000 px
		// per second.
		float x = c[0] - list.getChildAt(position - list.getFirstVisiblePosition()).getWidth() / 3f;
		long down = SystemClock.uptimeMillis();
		send(list, MotionEvent.ACTION_DOWN, down, x, c[1]);
		for (int i = 1; i <= 5; i++) {
			advance(10);
			send(list, MotionEvent.ACTION_MOVE, down, x + 40 * i, c[1]);
		}
		send(list, MotionEvent.ACTION_UP, down, x + 200, c[1]);
		advance(50);
	}
}
