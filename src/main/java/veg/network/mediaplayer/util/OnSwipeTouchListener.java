/*
 * Passes each touch event to a GestureDetector. Its inner listener classifies the gesture and
 * calls the empty hook methods, which subclasses override. touch() runs first on every event,
 * before classification. A fling counts as a swipe along its longer axis only when both its
 * distance and its speed on that axis exceed 100.
 */
package veg.network.mediaplayer.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into swipes, taps and presses for subclasses to handle. With own_procces the
 * listener consumes the events; without it they go on to the view, so a grid still scrolls.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Distance is in pixels and speed in pixels per second, as GestureDetector reports them. For
	 * example, a fling with dx 150, dy 40 and a horizontal speed of 300 is a swipe right, while dx
	 * 80 is ignored at any speed.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector;
	private final boolean own_procces;

	public OnSwipeTouchListener(Context context, boolean own_procces) {
		this.own_procces = own_procces;
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touch();
		boolean handled = gestureDetector.onTouchEvent(event);
		// Even when the detector handles the event, false is returned unless own_procces is set.
		return own_procces && handled;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event is what lets the detector go on to report taps, double taps,
			// flings and long presses for this gesture.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			singleTap((int) e.getX(), (int) e.getY());
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			doubleTap((int) e.getX(), (int) e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			longPress((int) e.getX(), (int) e.getY());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The detector can pass a null start event; no swipe is reported then.
			if (e1 == null)
				return false;
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			// When dx and dy have equal size, the vertical branch decides.
			if (Math.abs(dx) > Math.abs(dy)) {
				if (Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					// Horizontal hooks get the fling's starting point, e1, not its end point.
					if (dx > 0)
						swipeRight((int) e1.getX(), (int) e1.getY());
					else
						swipeLeft((int) e1.getX(), (int) e1.getY());
					return true;
				}
			} else if (Math.abs(dy) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				// y grows downward on screen, so a positive dy is a swipe toward the bottom. The
				// vertical hooks get no coordinates.
				if (dy > 0)
					swipeBottom();
				else
					swipeTop();
				return true;
			}
			return false;
		}
	}

	public void touch() {
	}

	public void swipeRight(int x, int y) {
	}

	public void swipeLeft(int x, int y) {
	}

	public void swipeTop() {
	}

	public void swipeBottom() {
	}

	public void doubleTap(int x, int y) {
	}

	public void longPress(int x, int y) {
	}

	public void singleTap(int x, int y) {
	}
}
