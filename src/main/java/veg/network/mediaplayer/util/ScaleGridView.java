package veg.network.mediaplayer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid View that scales itself in either direction (width or height)
 * based on divided spaced and rows available.
 */
public class ScaleGridView extends GridView {
	
	public static final String TAG = "ScaleGridView";
	
	/**
     * Scale method used by grid view.
     */	
	private boolean scaleToWidth = false;
	
	
    /**
     * Number of columns or rows for image.
     */
    private int splitRatio = 1;
    
    
    public ScaleGridView(Context context) {
        super(context);
        init();
    }
 
    
    public ScaleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
 
    
    public ScaleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    
    /**
     * Sets split ratio for number of rows or columns for grid view. 
     * 
     * @param ratio number or columns or rows for grid view
     * 
     */
    public void setSplitRatio(int ratio) {
    	// Must not be 0, since onMeasure divides by it on every pass.
    	splitRatio = ratio;
    }
    
    
    private void init() {
    }
 
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// At least one dimension must be bounded. With both UNSPECIFIED the grid has no size to
		// scale from, so measuring throws.
		if (widthMode == MeasureSpec.EXACTLY
				|| widthMode == MeasureSpec.AT_MOST) {
			scaleToWidth = true;
		} else if (heightMode == MeasureSpec.EXACTLY
				|| heightMode == MeasureSpec.AT_MOST) {
			scaleToWidth = false;
		} 
		else {
			throw new IllegalStateException(
					"width or height needs to be set to match_parent or a specific dimension");
		}
		
		scaleToWidth = true;
		if (scaleToWidth == true) {
			widthSize = widthSize - (getPaddingLeft() * 2);
			heightSize = widthSize / splitRatio;
		} else {
			heightSize = heightSize - (getPaddingTop() * 2);
			widthSize = heightSize / splitRatio;
		}

		// measure with the largest possible height so that all rows are laid out
		int expandSpec = MeasureSpec.makeMeasureSpec(
				MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);						
		
        // The width spec is passed through unchanged; only the height is widened.
        super.onMeasure(widthMeasureSpec, expandSpec);
        
        ViewGroup.LayoutParams params = getLayoutParams();
        // Pins the layout height to the measured height of all rows, so the parent lays the grid
        // out at that full height. getLayoutParams() is non-null once a parent is measuring the
        // view.
        params.height = getMeasuredHeight();
    }
}
