/*
 * Positions a fixed-size preview FrameLayout as an overlay by setting its layout params, storing
 * its vertical position in SharedSettings as a 0–100 percentage of the free height above the
 * minimum bottom margin. Drag deltas in pixels go through moveToPixelDelta, which converts them to
 * a percentage, applies it via moveToProcent and saves it so moveToCurrent can restore it later.
 * Every conversion re-measures the window, action bar, status bar and keyboard, so results follow
 * the current screen state. moveToFullscreen switches the same view to match_parent.
 */
package veg.network.mediaplayer.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class PreviewMover {
	
	
	private static final String TAG = "PreviewMover";
	
	private Activity context = null;
	private FrameLayout subject = null;
	/**
	 * Preview size in dp, converted to pixels with the display density on every move.
	 */
	private int widthInDP = 0;
	private int heightInDP = 0;
	
	
	public PreviewMover(Activity context, FrameLayout subject, int widthInDP, int heightInDP) {
		this.context = context;
		this.subject = subject;
		this.widthInDP = widthInDP;
		this.heightInDP = heightInDP;
	}
	
	
	public void moveToProcent(int procent) {
		if (procent < 0)
			procent = 0;
		if (procent > 100)
			procent = 100;
		
		FrameLayout.LayoutParams lpc = (FrameLayout.LayoutParams) subject.getLayoutParams();
		
		int pixelsW = (int) pxFromDp(widthInDP);
		int pixelsH = (int) pxFromDp(heightInDP);
		int pixelsIndent = (int) pxFromDp(SharedSettings.getInstance().previewMinBottomMarginInDP);
		
		// The margin is indent + procent * step; e.g. with step 14 px and indent 50 px, 50% gives
		// 700 + 50 = 750 px.
		int currBottomMargin = convertProcentToPixels(procent, heightInDP, pixelsIndent); 
		// A margin of zero or less only occurs when the free height is below twice the indent,
		// which makes step negative, so the minimum indent is used instead.
		if (currBottomMargin <= 0)
			currBottomMargin = pixelsIndent;
		
		lpc.width = pixelsW;
		lpc.height = pixelsH;
		lpc.topMargin = 0;
		lpc.leftMargin = 0;
		lpc.rightMargin = (int) pxFromDp(SharedSettings.getInstance().previewRightMarginInDP);
		lpc.bottomMargin = currBottomMargin;
		
		// keep the preview size a multiple of 4 pixels
		if (lpc.width % 4 != 0)
			lpc.width += 4 - lpc.width % 4;
		if (lpc.height % 4 != 0)
			lpc.height += 4 - lpc.height % 4; 
		
		subject.setLayoutParams(lpc);
	}
	
	
	public boolean moveToPixelDelta(int deltay) {
		int pixelsIndent = (int) pxFromDp(SharedSettings.getInstance().previewMinBottomMarginInDP);
		// A positive deltay lowers the stored percentage, moving the preview down.
		int new_procent =  convertDeltaPixelsToProcent(SharedSettings.getInstance().previewCurBottomMarginInProcent, deltay, heightInDP, pixelsIndent);
		
		boolean changed = false;
		
		// At 0 or 100 the move is applied even if the value is unchanged, so a drag past an edge
		// still returns true.
		if (new_procent <= 0 || new_procent >= 100 || new_procent != SharedSettings.getInstance().previewCurBottomMarginInProcent) {

			moveToProcent(new_procent);
			
			SharedSettings.getInstance().previewCurBottomMarginInProcent = new_procent;
			
			changed = true;
		}
		
		return changed;
	}
	
	
	public void moveToCurrent() {
		moveToProcent(SharedSettings.getInstance().previewCurBottomMarginInProcent);
	}
	
	
	/**
	 * Clears only the right and bottom margins; moveToProcent resets all four margins when the
	 * preview returns to its small size.
	 */
	public void moveToFullscreen() {
		FrameLayout.LayoutParams lpc = (FrameLayout.LayoutParams) subject.getLayoutParams();
		
		lpc.width = FrameLayout.LayoutParams.MATCH_PARENT;
		lpc.height = FrameLayout.LayoutParams.MATCH_PARENT;
		
		lpc.rightMargin = 0;
		lpc.bottomMargin = 0;
		
		subject.setLayoutParams(lpc);
	}
	
	
	private int convertDeltaPixelsToProcent(float curr_procent, int delta, int size, int indentInPx) {
		int ret = 0;
		// With no movement, the stored percentage is returned directly instead of curr_procent.
		if (delta == 0)
			ret =  SharedSettings.getInstance().previewCurBottomMarginInProcent;
		else {
			float curr_pixels;
			
			int screenHeightInPx = context.getWindow().getDecorView().getHeight();
			int actionBarHeightInPx = getActionBarHeight();
			int statusBarHeightInPx = getStatusBarHeight();
			int keyboardHeightInPx = getKeyboardHeight();
			
			int workHeight = screenHeightInPx - actionBarHeightInPx - statusBarHeightInPx - keyboardHeightInPx;
			
			int pixelsH = (int) pxFromDp(heightInDP);
			
			workHeight -= pixelsH;
			
			// Free height is the decor view height minus the action bar, status bar, keyboard and
			// preview height. For example, 1920 − 0 − 60 − 0 − 360 = 1500, and with indent 50 the
			// step is (1500 − 100) / 100 = 14 px per percent.
			float step = (workHeight - indentInPx * 2)/ (float) 100;
			curr_pixels = indentInPx + curr_procent * step;
	
			// Continuing the example: 50% is 750 px, and a delta of 140 gives 610 px, so (610 −
			// 50) / 14 = 40%.
			curr_pixels = curr_pixels - delta;
			float percent = (curr_pixels - indentInPx)/step;
			if (percent < 0)
				percent = 0;
			
			ret = Math.round(percent > 100 ? 100 : percent);
		}
		return ret;
	}
	
	
	private int convertProcentToPixels(int procent, int size, int indentInPx) {
		if (procent < 0) {
			procent = 0;
		}
		if (procent > 100) {
			procent = 100;
		}
		
		int screenHeightInPx = context.getWindow().getDecorView().getHeight();
		int actionBarHeightInPx = getActionBarHeight();
		int statusBarHeightInPx = getStatusBarHeight();
		int keyboardHeightInPx = getKeyboardHeight();
		
		int workHeight = screenHeightInPx - actionBarHeightInPx - statusBarHeightInPx - keyboardHeightInPx;
		
		int pixelsH = (int) pxFromDp(heightInDP);
		
		workHeight -= pixelsH;
		
		float step = (workHeight - indentInPx * 2)/ (float) 100;		
		
		return (int) (procent * step) + indentInPx;
	}
	
	
	
	public int getStatusBarHeight() {
	  int result = 0;
	  int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	  if (resourceId > 0) {
	      result = context.getResources().getDimensionPixelSize(resourceId);
	  }
	  
	  boolean isStatusBar = true;
	  Window window = context.getWindow();
	  if (window != null && window.getDecorView() != null) {
		  Rect r = new Rect();
		  window.getDecorView().getWindowVisibleDisplayFrame(r);
		  // A visible frame starting at the very top means no status bar is shown, so its height
		  // is not subtracted.
		  isStatusBar = r.top > 0;
	  }
	  
	  result = isStatusBar ? result : 0;
	  return result;
	}
	
	
	public int getKeyboardHeight() {
		int keyboard_height = 0;
		Window window = context.getWindow();
		if (window != null && window.getDecorView() != null) {
			Rect r = new Rect();
			View rootview = window.getDecorView();
			rootview.getWindowVisibleDisplayFrame(r);
			int screenHeight = rootview.getRootView().getHeight();
			// Whatever the visible frame leaves uncovered below, such as a soft keyboard, is
			// counted as keyboard height.
			keyboard_height = screenHeight - r.bottom;
		}
		return keyboard_height;
	}
	
	
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		if (context.getActionBar() != null) {
			// Before layout the action bar reports height 0, so the theme's actionBarSize is used
			// instead.
			if (context.getActionBar().getHeight() > 0)
				actionBarHeight = context.getActionBar().getHeight();
			else {
				TypedValue tv = new TypedValue();
				if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize,tv, true))
				{
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
		        }
			}
		}
		
		return actionBarHeight;
	}	
		
		
	protected float dpFromPx(float px){
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	
	protected float pxFromDp(float dp){
		return dp * context.getResources().getDisplayMetrics().density;
	}	
	
}
