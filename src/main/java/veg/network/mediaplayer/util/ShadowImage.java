package veg.network.mediaplayer.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * The bitmap drawn at width x height over its shadow, which is offset by shadowDirection and
 * blurred by shadowRadius. Like RoundedImage it is a BitmapDrawable subclass, so GridData.Destroy
 * leaves its bitmap alone.
 */
public class ShadowImage extends BitmapDrawable {

	public ShadowImage(Resources res, Bitmap bitmap, float width, float height, PointF shadowDirection, float shadowRadius) {
		super(res, compose(bitmap, width, height, shadowDirection, shadowRadius));
	}

	private static Bitmap compose(Bitmap bitmap, float width, float height, PointF dir, float radius) {
		float left = radius + Math.max(0, -dir.x);
		float top = radius + Math.max(0, -dir.y);
		int w = (int) Math.ceil(width + Math.abs(dir.x) + 2 * radius);
		int h = (int) Math.ceil(height + Math.abs(dir.y) + 2 * radius);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);

		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setColor(Color.argb(128, 0, 0, 0));
		if (radius > 0)
			shadow.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		canvas.drawRect(new RectF(left + dir.x, top + dir.y, left + dir.x + width, top + dir.y + height), shadow);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), paint);
		return out;
	}
}
