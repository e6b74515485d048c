package veg.network.mediaplayer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cell sized like ScaleGridView's cells: as high as it is wide, divided by the split
 * ratio, so the stacked parts of a split cell and the spacing between them fill one cell.
 */
public class ScaleImageView extends ImageView {

	private int splitRatio = 1;
	private int spacing = 0;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSplitRatio(int ratio) {
		splitRatio = ratio;
		requestLayout();
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (width - spacing * (splitRatio - 1)) / splitRatio;
		setMeasuredDimension(width, height);
	}
}
