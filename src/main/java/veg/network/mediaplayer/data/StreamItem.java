/*
 * Stream grid entry whose DrawItem puts the item's loaded drawable into the document_item image
 * view with FIT_CENTER and clears isUpdate. It returns false while no drawable has been loaded.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.library.R;

public class StreamItem extends GridData {

	public StreamItem(String name, String url, String user, String password, long id, int image, String image_file) {
		super(name, url, user, password, id, image, image_file);
	}
	
	@Override
	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
		if (super.DrawItem(context, view, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
			return true;

		ImageView imbThumb = view.findViewById(R.id.document_item);
		
		imbThumb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// No placeholder is set when draw is null, so the view keeps whatever image it already
		// had.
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
