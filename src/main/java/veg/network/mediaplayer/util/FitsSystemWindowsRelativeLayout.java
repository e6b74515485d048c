/*
 * A RelativeLayout that turns system window insets into its own margins. The bottom inset becomes
 * the bottom margin. The top margin is the platform status bar height only when an optional
 * callback asks for it, and zero otherwise. The callback is read on each inset dispatch.
 */
package veg.network.mediaplayer.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FitsSystemWindowsRelativeLayout extends RelativeLayout {

	static private final String TAG = "FitsSystemWindowsRelativeLayout";
	private Context context = null;
	private FitsSystemWindowsAppear callback = null;

	public interface FitsSystemWindowsAppear {
		boolean isNeedAdjust();
	}

	public FitsSystemWindowsRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FitsSystemWindowsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FitsSystemWindowsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setFitsSystemWindowsAppear(FitsSystemWindowsAppear callback) {
		this.callback = callback;
	}

	@Override
	protected boolean fitSystemWindows(Rect inserts) {
		// This cast requires the parent to supply margin-capable layout params; otherwise it
		// throws.
		MarginLayoutParams p = (MarginLayoutParams) this.getLayoutParams();
		p.bottomMargin = inserts.bottom;
		p.topMargin = (callback != null && callback.isNeedAdjust()) ? getStatusBarHeight() : 0;
		this.requestLayout();
		// Returning true consumes the insets, so children do not receive them.
		return true;
	}

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the dimen is absent, so the height stays 0.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
