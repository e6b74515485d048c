/*
 * Keeps the channel database as the source of this list: each add, update or delete writes there
 * and then rebuilds itemList through Refresh. Selection only marks an item and asks for any
 * non-null item to be played, since channels have no folders to open. ExtractLinkThumbs fetches
 * the thumbnails with a pool of worker tasks. StartThumbnailUpdate starts that pool, and
 * StopThumbnailUpdate, Close and each Refresh stop it. Until a frame arrives, Draw fills the cell
 * with a blank image.
 */
package veg.network.mediaplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.network.mediaplayer.data.CameraItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.data.StreamItem;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.ThreadPool;

/**
 * The channels of one channel tab (ChannelListDatabaseHelper.TAB_STREAMS or TAB_CAMERAS), as
 * StreamItem or CameraItem.
 */
public class StreamsList extends GridAdapter {

	private final ChannelListDatabaseHelper dbChannelList;
	private final ItemInfoDatabaseHelper dbItemInfo;
	private final int tab;
	/**
	 * One blank thumbnail shared by every cell without a frame, sized like the grid's thumbnails.
	 */
	private final ShadowImage drawableBlank;
	/**
	 * Non-null only while thumbnail work is running.
	 */
	private ExtractLinkThumbs linkExtractor = null;

	public StreamsList(Context c, ChannelListDatabaseHelper dbChannelList, ItemInfoDatabaseHelper dbItemInfo,
					   GridAdapterCallback callback, ViewGroup parent, int tab) {
		super(c, callback, parent);
		this.dbChannelList = dbChannelList;
		this.dbItemInfo = dbItemInfo;
		this.tab = tab;
		drawableBlank = new ShadowImage(c.getResources(), BitmapFactory.decodeResource(c.getResources(), R.drawable.blank),
				pxFromDp(96), pxFromDp(72), new PointF(pxFromDp(1), pxFromDp(1)), pxFromDp(1));
	}

	@Override
	public boolean Draw(Context context, View view, GridData.ContentType type, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
		ImageView imbThumb = view.findViewById(R.id.document_item);
		imbThumb.setImageDrawable(drawableBlank);
		imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return true;
	}

	@Override
	public boolean Load() {
		return false;
	}

	@Override
	public boolean Refresh() {
		// The thumbnail workers are stopped first, so none reads itemList while it is being
		// rebuilt.
		Close();
		synchronized (itemList) {
			clearList();
			for (ChannelListDatabaseHelper.Channel ch : dbChannelList.getChannels(tab)) {
				// The cameras tab gets CameraItem and any other tab gets StreamItem.
				GridData gd = (tab == ChannelListDatabaseHelper.TAB_CAMERAS)
						? new CameraItem(ch.name, ch.url, ch.user, ch.password, ch.id, ch.preview, ch.image_file)
						: new StreamItem(ch.name, ch.url, ch.user, ch.password, ch.id, ch.preview, ch.image_file);
				itemList.add(gd);
			}
		}
		notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean Close() {
		return StopThumbnailUpdate();
	}

	@Override
	public boolean StartThumbnailUpdate() {
		// A running pass is stopped first, so at most one pool works at a time.
		StopThumbnailUpdate();
		showThumbnails = SharedSettings.getInstance().showThumbnails;
		// The thread count is capped at 20; a count below 1, or thumbnails switched off, starts no
		// work.
		int threads = Math.min(SharedSettings.getInstance().thumbnailThreadCount, 20);
		if (showThumbnails && threads >= 1) {
			linkExtractor = new ExtractLinkThumbs();
			linkExtractor.start(threads);
		}
		return true;
	}

	@Override
	public boolean StopThumbnailUpdate() {
		if (linkExtractor != null) {
			linkExtractor.stop();
			linkExtractor = null;
		}
		return true;
	}

	@Override
	public GridData getFirstItem() {
		return (GridData) getItem(0);
	}

	@Override
	public GridData getSelectedItem() {
		return get_sel();
	}

	/**
	 * Matches by id rather than by reference, so the selection still resolves after Refresh
	 * rebuilds the items.
	 */
	private int indexOfSelected() {
		GridData cur = get_sel();
		synchronized (itemList) {
			for (int i = 0; cur != null && i < itemList.size(); i++) {
				if (itemList.get(i).id == cur.id)
					return i;
			}
		}
		return -1;
	}

	@Override
	public GridData getNextSelectedItem(long id) {
		int i = indexOfSelected();
		// At either end getItem gives null, so there is no wrap-around.
		return i < 0 ? null : (GridData) getItem(i + 1);
	}

	@Override
	public GridData getPreviousSelectedItem(long id) {
		int i = indexOfSelected();
		return i < 0 ? null : (GridData) getItem(i - 1);
	}

	@Override
	public boolean SelectItem(long id) {
		return SelectItem(getItem(id));
	}

	@Override
	public boolean SelectItem(GridData item) {
		if (item == null)
			return false;
		// Every non-null item is to be played; a channel has nothing to open.
		set_sel(item);
		notifyDataSetInvalidated();
		return true;
	}

	@Override
	public boolean IsCanBackFromSelectedItem() {
		// Channel lists are flat, so back never stays inside the list.
		return false;
	}

	@Override
	public boolean GoBackFromSelectedItem() {
		return false;
	}

	@Override
	public boolean isItemExistByUrl(String url) {
		synchronized (itemList) {
			for (GridData gd : itemList) {
				// Exact string match, with no trimming or case folding.
				if (gd.url.equals(url))
					return true;
			}
		}
		return false;
	}

	@Override
	public GridData getItem(long id) {
		synchronized (itemList) {
			for (GridData gd : itemList) {
				if (gd.id == id)
					return gd;
			}
		}
		return null;
	}

	@Override
	public boolean AddItem(String name, String url, String user, String password, int channel_id, int preview, String image_file) {
		// A negative row id from the database counts as failure; the list is refreshed either way.
		boolean added = dbChannelList.addChannel(tab, name, url, user, password, channel_id, preview, image_file) >= 0;
		Refresh();
		return added;
	}

	@Override
	public boolean UpdateItem(long id, String name, String url, String user, String password, int channel_id, int preview, String image_file) {
		boolean updated = dbChannelList.updateChannel(id, name, url, user, password, channel_id, preview, image_file);
		Refresh();
		return updated;
	}

	@Override
	public boolean DeleteItem(long id) {
		GridData gd = getItem(id);
		boolean deleted = dbChannelList.deleteChannel(id);
		// The url's item info is marked deleted only after the channel row has been removed.
		if (deleted && gd != null)
			dbItemInfo.setDeleteUrl(gd.url);
		Refresh();
		return deleted;
	}

	@Override
	public boolean DeleteItem(GridData gd) {
		return gd != null && DeleteItem(gd.id);
	}

	/** Returns 0 when renamed, -1 for no item, -4 for an empty name. */
	@Override
	public int RenameItem(GridData gd, String setname) {
		if (gd == null)
			return -1;
		if (setname == null || setname.isEmpty())
			return -4;
		// Keeps url and credentials, sets channel_id to 0, and maps the update result to 0 or 1.
		return UpdateItem(gd.id, setname, gd.url, gd.user, gd.password, 0, gd.image, gd.image_file) ? 0 : 1;
	}

	/**
	 * Takes a frame of each channel through Thumbnailer, with a pool of worker tasks that share
	 * one index over itemList. A stored thumbnail is shown first; a new frame replaces it and is
	 * stored in ItemInfoDatabaseHelper.
	 */
	class ExtractLinkThumbs {
		private ThreadPool threadPool = null;
		/**
		 * Read by every worker without a lock; stop sets it so that tasks end after their current
		 * item.
		 */
		private volatile boolean finish = false;
		/**
		 * Shared cursor: each task takes the next index, so every position goes to one task per
		 * pass; e.g. with 3 tasks and 5 items, indexes 0 to 4 are handed out once each, and an
		 * index of 5 or above returns null and ends that task.
		 */
		private final AtomicInteger next = new AtomicInteger(0);
		/**
		 * Posts to the main thread, since notifyDataSetChanged has to run there.
		 */
		private final Handler mainUiHandler = new Handler(mContext.getMainLooper());
		private final Runnable ui_update = new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		};

		public void start(int nThreadCount) {
			// A second start while a pool runs, or a count of zero, does nothing.
			if (threadPool != null || nThreadCount <= 0)
				return;
			finish = false;
			threadPool = new ThreadPool(nThreadCount);
			for (int i = 0; i < nThreadCount; ++i) {
				threadPool.runTask(new Runnable() {
					@Override
					public void run() {
						GridData gd;
						// A null item, past the end of the list, ends the task.
						while (!finish && (gd = (GridData) getItem(next.getAndIncrement())) != null)
							update(gd);
					}
				});
			}
		}

		public void stop() {
			if (threadPool == null)
				return;
			finish = true;
			threadPool.close();
			threadPool = null;
		}

		/**
		 * Called from worker threads: the drawable is set here and the grid is notified on the
		 * main thread.
		 */
		private void show(GridData gd, Bitmap bmp) {
			gd.draw = new BitmapDrawable(mContext.getResources(), bmp);
			gd.isUpdate = true;
			mainUiHandler.post(ui_update);
		}

		private void update(GridData gd) {
			// The state is checked and set under the list lock, so two tasks never update the same
			// item.
			synchronized (itemList) {
				if (gd.update_state != GridData.UpdateState.none)
					return;
				gd.update_state = GridData.UpdateState.updating;
			}

			ItemInfoDatabaseHelper.ItemInfo stored = dbItemInfo.getItemInfo(gd.url, 0);
			// A stored frame shows at once, but only when the item has no image yet; a fresh frame
			// is still taken afterwards.
			if (stored != null && stored.thumb_img1 != null && gd.draw == null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(stored.thumb_img1, 0, stored.thumb_img1.length);
				if (bmp != null)
					show(gd, bmp);
			}

			Thumbnailer thumbnailer = new Thumbnailer(mContext);
			// Open returns an object that the caller waits on until it is notified.
			Object waiter = thumbnailer.Open(gd.url);
			synchronized (waiter) {
				try {
					waiter.wait();
				} catch (InterruptedException e) {
					thumbnailer.Close();
					return;
				}
			}
			// A frame is read only when the thumbnailer reached Opened; any other state counts as
			// no frame.
			Thumbnailer.ThumbnailFrame shot = thumbnailer.getState() == Thumbnailer.ThumbnailerState.Opened ? thumbnailer.getFrame() : null;
			thumbnailer.Close();
			// On stop, or with no frame, the item goes back to none so that a later pass tries it
			// again.
			if (finish || shot == null || shot.getData() == null) {
				gd.update_state = GridData.UpdateState.none;
				return;
			}

			((Buffer) shot.getData()).rewind();
			// The bitmap takes the frame's size; for ARGB_8888, copyPixelsFromBuffer reads 4 bytes
			// per pixel from the buffer.
			Bitmap bmp = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(shot.getData());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Stored as lossless PNG, for which the quality value is ignored.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

			// An existing row is updated in place and keeps its other fields.
			ItemInfoDatabaseHelper.ItemInfo info = stored != null ? stored : dbItemInfo.new ItemInfo();
			info.url = gd.url;
			info.name = gd.name;
			info.thumb_width = shot.getWidth();
			info.thumb_height = shot.getHeight();
			info.thumb_img1 = baos.toByteArray();
			dbItemInfo.updateOrAddInfo(info);

			show(gd, bmp);
			// Marked done, so later passes skip this item until Refresh rebuilds the items.
			gd.update_state = GridData.UpdateState.update;
		}
	}
}
