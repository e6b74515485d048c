package veg.network.mediaplayer.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class RoundedImage extends BitmapDrawable
{
	public static final String TAG = "RoundedImage";
	
	private Paint paint = null;
	
    /**
     * Scales the bitmap to a diameterInPX square without filtering, so non-square sources are
     * stretched, not cropped.
     */
    public RoundedImage(Resources res, Bitmap bitmap, int diameterInPX)
    {
        // Important to pass diameterInPX as width and height
        // because we will be drawing a circle with that diameterInPX
    	super(res, Bitmap.createScaledBitmap(bitmap, diameterInPX, diameterInPX, false));
    	paint = getPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Bitmap bmp = getBitmap();
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // Bounds always follow the scaled bitmap, whatever bounds a caller set.
        setBounds(rect);
        // clipPath throws UnsupportedOperationException on some hardware-accelerated canvases. The
        // catch then masks the bitmap instead of clipping it. The clip or mask layer is undone
        // after drawing, so the caller's later drawing is not clipped.
        int saved = canvas.save();
        try {
	        canvas.drawARGB(0, 0, 0, 0);
	        
	        Path path = new Path();
	        path.addCircle(rect.width() / 2f + 0.7f, rect.height() / 2f + 0.7f,
	            Math.min(rect.width(), rect.height()) / 2f + 0.1f, Path.Direction.CCW);
	        
	        canvas.clipPath(path);
	        
	        canvas.drawBitmap(bmp, rect, rect, paint);
        }
        catch (UnsupportedOperationException ex) {
        	// clipPath is not supported here, so mask the bitmap with a circle instead, in a
        	// transparent layer of its own: against the window's opaque pixels SRC_IN masks nothing
        	canvas.saveLayer(0, 0, bmp.getWidth(), bmp.getHeight(), null);
        	paint.setXfermode(null);            
             
            // draw a transparent canvas
            canvas.drawARGB(0, 0, 0, 0);
 
            // draw a red view as circle shape
            paint.setColor(Color.parseColor("#ffff4000"));
            canvas.drawCircle(bmp.getWidth() / 2 + 0.7f, bmp.getHeight() / 2 + 0.7f, bmp.getWidth() / 2 + 0.1f, paint);
 
            // set PorterDuff mode to SRC_IN
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
 
            // draw bitmap with passed bitmap as SRC_IN mode
            canvas.drawBitmap(bmp, rect, rect, paint);        
        }
        canvas.restoreToCount(saved);
    }
}
