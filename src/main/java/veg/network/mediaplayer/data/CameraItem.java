/*
 * Camera grid entry whose DrawItem shows the item's loaded drawable in the document_item image
 * view, scaled with FIT_CENTER, and returns false while draw is still null.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.library.R;

public class CameraItem extends GridData {

	public CameraItem(String name, String url, String user, String password, long id, int image, String image_file) {
		super(name, url, user, password, id, image, image_file);
	}
	
	@Override
	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
		// GridData's version always returns false, so execution always goes on to the drawing code
		// below.
		if (super.DrawItem(context, view, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
			return true;

		ImageView imbThumb = view.findViewById(R.id.document_item);
		
		imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		if (draw == null) {
			return false;
		} else {
			imbThumb.setImageDrawable(draw);
			imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.isUpdate = false;
		}
		
		return true;
	}

}
