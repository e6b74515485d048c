/*
 * File grid entry that can be copied and drawn. Its copy constructor carries over the identity
 * fields plus modified time, size, last playback time and resolution. Both DrawItem overloads show
 * a folder icon for directories and the loaded drawable for files. They return false for a file
 * whose drawable is not loaded yet.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.library.R;

public class FileItem extends GridData {

	public FileItem(String name, String url, String user, String password, long id, int image, String image_file) {
		super(name, url, user, password, id, image, image_file);
	}

	public FileItem(String name, String url, String user, String password, long id, int image, String image_file, long mediastore_id) {
		super(name, url, user, password, id, image, image_file, mediastore_id);
	}

	/**
	 * Fields not listed here, such as isDirectory, flags, draw, fileFPS and the additional-info
	 * pairs, start at their defaults in the copy.
	 */
	public FileItem(FileItem item) {
		super(item.name, item.url, item.user, item.password, item.id, item.image, item.image_file, item.mediastore_id);
		this.lastModified = item.lastModified;
		this.fileSize = item.fileSize;
		this.lastTimePlayback = item.lastTimePlayback;
		this.fileResolution = item.fileResolution;
	}
	
	@Override
	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
		if (super.DrawItem(context, view, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
			return true;

		ImageView imbThumb = view.findViewById(R.id.document_item);
		
		imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		if (isDirectory == false && draw == null) {
			return false;
		} else if (isDirectory == true) {
			// A directory gets the fixed archive icon even when draw is set, and isUpdate is left
			// as it was.
			imbThumb.setImageResource(R.drawable.ic_menu_archive);
			imbThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			imbThumb.setImageDrawable(draw);
			imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.isUpdate = false;
		}
		
		return true;
	}

	
	@Override
	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight) {
		if (super.DrawItem(context, view, thumbWidth, thumbHeight))
			return true;

		ImageView imbThumb = view.findViewById(R.id.document_item);
		
		imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		if (isDirectory == false && draw == null) {
			return false;
		} else if (isDirectory == true) {
			imbThumb.setImageResource(R.drawable.ic_menu_archive);
			imbThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			// Unlike the six-argument overload, this one keeps the view's existing scale type for
			// file thumbnails.
			imbThumb.setImageDrawable(draw);
			this.isUpdate = false;
		}
		
		return true;
	}
}
