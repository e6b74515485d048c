/*
 * Provides the shared base of the grid adapters: a synchronized itemList, one selection field, and
 * getView. getView lets each item draw its own thumbnail and falls back to the subclass Draw when
 * the item draws nothing. Thumbnail size, shadow radius and shadow direction are fixed in dp,
 * converted once in the constructor and passed to every draw call. The abstract methods are the
 * calls the main screen makes to load, refresh, select, go back and edit items.
 */
package veg.network.mediaplayer.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

/**
 * Base of the grids of the main screen: the items, the selection and the binding of one grid
 * cell (thumbnail, name, first additional info, a marker while new, a progress mark while
 * loading). Subclasses fill itemList, which their worker threads synchronize on.
 */
public abstract class GridAdapter extends BaseAdapter {

	/** The screen that shows the grid. */
	public interface GridAdapterCallback {
	}

	/** Runs runt() on a new thread at every start(). */
	public abstract static class ThreadHelper {
		/**
		 * The most recently started thread; start replaces it, so stop waits only for the latest
		 * one.
		 */
		private Thread thread = null;

		public abstract void runt();

		/**
		 * Each call starts a new thread, even if one is still running.
		 */
		public synchronized void start() {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					runt();
				}
			});
			thread.start();
		}

		/** Waits up to ms for a running thread to end; -1 waits as long as it takes. */
		public void stop(int ms) {
			// The reference is read under the lock, but the join runs outside it, so start isn't
			// blocked during the wait.
			Thread t;
			synchronized (this) {
				t = thread;
			}
			if (t == null)
				return;
			try {
				if (ms < 0)
					t.join();
				else
					t.join(ms);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	protected Context mContext;
	protected GridAdapterCallback callback;
	protected ViewGroup parent;
	/**
	 * Synchronized wrapper; iteration and steps that read then act still lock on the list itself,
	 * as clearList, Sort and getItem do.
	 */
	protected final List<GridData> itemList = Collections.synchronizedList(new ArrayList<GridData>());
	protected List<GridData> itemListBackup = null;
	protected GridData m_prev = null;
	protected boolean showThumbnails = true;

	private GridData selected = null;
	private final LayoutInflater inflater;
	private final float thumbWidth;
	private final float thumbHeight;
	private final float shadowRadius;
	private final PointF shadowDirection;

	public GridAdapter(Context context, GridAdapterCallback callback, ViewGroup parent) {
		this.mContext = context;
		this.callback = callback;
		this.parent = parent;
		inflater = LayoutInflater.from(context);
		// 96 by 72 dp, the same size StreamsList uses for its blank image; at density 2 that is
		// 192 by 144 px.
		thumbWidth = pxFromDp(96);
		thumbHeight = pxFromDp(72);
		shadowRadius = pxFromDp(1);
		shadowDirection = new PointF(pxFromDp(1), pxFromDp(1));
	}

	public abstract boolean Draw(Context context, View view, GridData.ContentType type, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection);
	public abstract boolean Load();
	public abstract boolean Refresh();
	public abstract boolean Close();
	public abstract boolean StartThumbnailUpdate();
	public abstract boolean StopThumbnailUpdate();
	public abstract GridData getFirstItem();
	public abstract GridData getSelectedItem();
	public abstract GridData getNextSelectedItem(long id);
	public abstract GridData getPreviousSelectedItem(long id);
	public abstract boolean SelectItem(long id);
	/** Returns true when the item is to be played. */
	public abstract boolean SelectItem(GridData item);
	public abstract boolean IsCanBackFromSelectedItem();
	public abstract boolean GoBackFromSelectedItem();
	public abstract boolean isItemExistByUrl(String url);
	public abstract GridData getItem(long id);
	public abstract boolean AddItem(String name, String url, String user, String password, int channel_id, int preview, String image_file);
	public abstract boolean UpdateItem(long id, String name, String url, String user, String password, int channel_id, int preview, String image_file);
	public abstract boolean DeleteItem(long id);
	public abstract boolean DeleteItem(GridData gd);
	public abstract int RenameItem(GridData gd, String setname);

	/** The search text the lists filter by; the main screen has no search field, so none. */
	public String getQuery() {
		return null;
	}

	public void clearList() {
		synchronized (itemList) {
			// Each item's Destroy runs before the list drops it.
			for (GridData gd : itemList)
				gd.Destroy();
			itemList.clear();
		}
	}

	/** Sorts by the SortOrder setting and shows the result. */
	public void Sort() {
		synchronized (itemList) {
			// Holding the list lock keeps worker threads from reading it mid-sort; the view is
			// notified after the lock is released.
			Collections.sort(itemList, new GridData.GridDataComparator(SharedSettings.getInstance().getIntValueForKey("SortOrder")));
		}
		notifyDataSetChanged();
	}

	public GridData get_sel() {
		return selected;
	}

	public void set_sel(GridData gd) {
		selected = gd;
	}

	public float pxFromDp(float dp) {
		// Example: 96 dp at density 1.5 gives 144 px.
		return dp * mContext.getResources().getDisplayMetrics().density;
	}

	public ViewGroup getAdapterList() {
		return parent;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		synchronized (itemList) {
			// An out-of-range position gives null, which the StreamsList workers take as the end
			// of the list.
			return position >= 0 && position < itemList.size() ? itemList.get(position) : null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id here; the id field of GridData is separate.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		// A recycled cell is reused as it is, so every field below is set again on each call.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.item_row_grid, parentView, false);
		GridData gd = (GridData) getItem(position);
		if (gd == null)
			return view;

		// The item's own DrawItem goes first; only when it returns false does the adapter's Draw
		// fill in the thumbnail.
		if (!gd.DrawItem(mContext, view, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
			Draw(mContext, view, gd.getContentType(), thumbWidth, thumbHeight, shadowRadius, shadowDirection);

		((TextView) view.findViewById(R.id.document_text1)).setText(gd.name);
		Pair<String, String> info = gd.getAdditionalInfo(0);
		((TextView) view.findViewById(R.id.document_text2)).setText(info != null ? info.second : "");

		// A folder shows the marker when it holds something new, and a file item does while not
		// yet viewed; other items never show it.
		boolean isNew = gd.isDirectory ? gd.isContainNew : (gd instanceof FileItem && !gd.isViewed());
		view.findViewById(R.id.document_new).setVisibility(isNew ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.document_progress).setVisibility(gd.isLoading ? View.VISIBLE : View.GONE);
		return view;
	}
}
