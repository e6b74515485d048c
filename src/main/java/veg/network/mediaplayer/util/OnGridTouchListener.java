/*
 * Maps gestures from the swipe-detecting base class onto channel grid actions in the main
 * activity. Each handler first checks the activity's lock flag. It then turns the touch
 * coordinates into a grid position and the item there, silently dropping a position of -1 or an
 * index error. Left and right swipes both request deletion outside file mode. A double tap plays
 * the item in file or M3U mode and edits it otherwise. A long press hands the item to the
 * activity, and a single tap plays it.
 */
package veg.network.mediaplayer.util;

import android.widget.GridView;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;

public class OnGridTouchListener extends OnSwipeTouchListener {
	public static final String TAG = "OnGridTouchListener";
	private GridView list;
	private MainActivity activity;

	public OnGridTouchListener(MainActivity activity, boolean own_procces, GridView list) {
		super(activity, own_procces);
		this.activity = activity;
		this.list = list;
	}

	/**
	 * Plain touches do nothing; only recognized gestures act.
	 */
	public void touch() {
	}

	public void swipeRight(int x, int y) {
		if (!activity.isLocked) {
			int sel_channel = list.pointToPosition(x, y);
			if (sel_channel != -1) {
				GridData gd = null;
				try {
					gd = (GridData) list.getItemAtPosition(sel_channel);
				} catch (IndexOutOfBoundsException e) {
				}
				if (gd != null) {
					if (!activity.isModeFile()) {
						activity.onDeleteChannel(gd, false);
					}
				}
			}
		}
	}

	public void swipeLeft(int x, int y) {
		if (!activity.isLocked) {

			int sel_channel = list.pointToPosition(x, y);
			if (sel_channel != -1) {
				GridData gd = null;
				try {
					gd = (GridData) list.getItemAtPosition(sel_channel);
				} catch (IndexOutOfBoundsException e) {
				}
				if (gd != null) {
					if (!activity.isModeFile()) {
						activity.onDeleteChannel(gd, false);
					}
				}
			}
		}
	}

	public void swipeTop() {
	}

	public void swipeBottom() {
	}

	public void doubleTap(int x, int y) {
		if (!activity.isLocked) {
			if (activity.isModeFile() || activity.isModeM3U()) {
				selectChannel(x, y);
			} else {
				onChannelEdit(x, y);
			}
		}
	}

	public void longPress(int x, int y) {
		if (!activity.isLocked) {
			GridData gd_sel = getChannelByPos(x, y);
			if (gd_sel != null) {
				activity.onChannelLongPress(gd_sel);
			}
		}
	}

	public void singleTap(int x, int y) {
		if (!activity.isLocked) {
			selectChannel(x, y);
		}
	}

	private GridData getChannelByPos(int x, int y) {
		GridData data;
		int sel_channel = list.pointToPosition(x, y);
		if (sel_channel == -1) {
			data = null;
		} else {
			data = null;
			try {
				data = (GridData) list.getItemAtPosition(sel_channel);
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return data;
	}

	private void selectChannel(int x, int y) {
		// Selection goes ahead only while the add-channel dialog is hidden, unless the activity
		// was started by an intent.
		if (!activity.mAddChannelDialog.isShowing() || activity.isStartedByIntent) {
			GridData gd = getChannelByPos(x, y);
			if (gd != null) {
				try {
					// Index errors raised inside the activity's own selection are swallowed as
					// well.
					activity.selectChannel(gd, true);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		}
	}

	private void onChannelEdit(int x, int y) {
		// Unlike the other paths, this one gets no null check on the item before passing it on.
		int sel_channel = list.pointToPosition(x, y);
		if (sel_channel != -1) {
			try {
				GridData gd = (GridData) list.getItemAtPosition(sel_channel);
				activity.onChannelEdit(gd, false);
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}
}
