/*
 * Fills the about screen's grid with tiles of two kinds: plain tiles, and group rows that hold a
 * nested grid built from the item's split_list. A group row makes its own nested AboutGridAdapter,
 * grid view and click listener when inflated and stores them on the data item. Plain tiles show
 * either two text lines with an optional rating bar or two image buttons. Clicks from nested grids
 * and image buttons are passed to AboutActivity.sAboutActivity.onAboutClick when that instance is
 * set.
 */
package veg.network.mediaplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veg.network.mediaplayer.activity.AboutActivity;
import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.ScaleImageView;

public class AboutGridAdapter extends BaseAdapter {

	/**
	 * Two view types, so recycled rows are only offered to rows of the same kind; TYPE_MAX_COUNT
	 * is 2.
	 */
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_MAX_COUNT = TYPE_GROUP + 1;
	
	Context mContext;
	public static String TAG = "AboutGridAdapter";
	ViewGroup mParent = null;
	private ColorDrawable drawableBlank = new ColorDrawable(Color.WHITE);

	private LayoutInflater mInflater;

	public List<AboutGridData> itemList = new ArrayList<AboutGridData>();
	
	public AboutGridAdapter(Context c, ViewGroup parent) {
		this.mContext = c;
		mParent = parent;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getItemViewType(int position) {
		// An item with a split_list is a group row; a null item from an out-of-range position
		// counts as a plain item.
		AboutGridData imageItem = (AboutGridData)getItem(position);
		return (null != imageItem && imageItem.split_list != null) ? TYPE_GROUP : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	/**
	 * Out-of-range positions yield null rather than throwing.
	 */
	@Override
	public Object getItem(int position) {
		Object result = null;
		try {
			result = itemList.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Kept as the row view's tag so a recycled row finds its container without inflating again.
     */
    public static class ViewHolder {
        /** Main container. */
        public FrameLayout container = null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;		
        ViewHolder holder = null;
        
		AboutGridData imageItem = (AboutGridData)getItem(position);

		// The nested grid, its adapter and its click listener are set up only when a row is
		// inflated, and are stored on the data item. A group row recycled for another group item
		// is not reused: that item gets a row and a nested grid of its own.
		if (convertView == null || (imageItem.split_list != null
				&& imageItem.grid_view != convertView.findViewById(R.id.listDocuments2))) {
			holder = new ViewHolder();
			getItemViewType(position);
			if (imageItem.split_list != null) {
				vi = mInflater.inflate(R.layout.item_row_grid2, parent, false);
				holder.container = vi.findViewById(R.id.container);
				imageItem.grid_view = vi.findViewById(R.id.listDocuments2);
				imageItem.grid_adapter = new AboutGridAdapter(mContext, imageItem.grid_view);
				// Two children give split_ratio 2 and a one-column grid; any other count gives
				// ratio 1 and two columns, e.g. three children lay out two per line at ratio 1.
				int split_ratio = imageItem.split_list.size() == 2? 2 : 1;
				for (AboutGridData adata : imageItem.split_list) {
					adata.split_ratio = split_ratio;
					imageItem.grid_adapter.itemList.add(adata);
				}
				if (imageItem.split_list.size() == 2) {
					imageItem.grid_view.setNumColumns(1);
				} else {
					imageItem.grid_view.setNumColumns(2);
				}
				final int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.grid_spacing_about);
				imageItem.grid_view.setHorizontalSpacing(spacing);
				imageItem.grid_view.setVerticalSpacing(spacing);
				imageItem.grid_view.setPadding(0, 0, 0, 0);
				imageItem.grid_view.setDrawSelectorOnTop(true);
				imageItem.grid_view.setVisibility(View.VISIBLE);
				imageItem.grid_view.setAdapter(imageItem.grid_adapter);
				imageItem.grid_adapter.notifyDataSetChanged();
				// Clicks in the nested grid are resolved through that grid's own adapter, so the
				// tapped child item is what gets passed on.
				imageItem.grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AboutGridData adata = (AboutGridData)parent.getItemAtPosition(position);
						if (AboutActivity.sAboutActivity != null) {
							AboutActivity.sAboutActivity.onAboutClick(adata);
						}
					}
				});
			} else {
				vi = mInflater.inflate(R.layout.item_row_grid_about, parent, false);
				holder.container = vi.findViewById(R.id.container);
			}
			vi.setTag(holder);
		} else {
            // Reused row: the holder made at inflation is read back from the tag.
            holder = (ViewHolder)vi.getTag();
        }

		// Group rows need no more binding here, as their nested grid fills itself through its own
		// adapter.
		if (imageItem.split_list == null) {
            ScaleImageView imbThumb = holder.container
                    .findViewById(R.id.document_item);
			// The split ratio set on child items when a group row was inflated feeds the image
			// view's sizing; the blank white drawable is set before sizing is configured.
			imbThumb.setSplitRatio(imageItem.split_ratio);
			imbThumb.setImageDrawable(drawableBlank);
            imbThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imbThumb.setSpacing(mContext.getResources().getDimensionPixelSize(R.dimen.grid_spacing_about));
			View layout_text = holder.container.findViewById(R.id.document_layout);
			View layout_img = holder.container.findViewById(R.id.document_layout_img);
			if (!imageItem.need_img) {
			    layout_text.setVisibility(View.VISIBLE);
			    layout_img.setVisibility(View.GONE);
			    TextView tv1 = holder.container.findViewById(R.id.document_text1);
			    tv1.setText(imageItem.s1);
			    TextView tv2 = holder.container.findViewById(R.id.document_text2);
			    tv2.setText(imageItem.s2);
			    
				RatingBar rating = holder.container.findViewById(R.id.ratingBar1);
				if (imageItem.need_rate) {
					// setTint needs API 21; older versions tint layer 2 of the progress drawable,
					// which is cast to LayerDrawable.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						draw_stars_lollipop(rating);
					} else {
						LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
						stars.getDrawable(2).setColorFilter(Color.parseColor("#ffd93600"), PorterDuff.Mode.SRC_ATOP);
					}
					rating.setVisibility(View.VISIBLE);
				} else {
					rating.setVisibility(View.GONE);                    
				}
			} else {
				layout_text.setVisibility(View.GONE);
				layout_img.setVisibility(View.VISIBLE);
				ImageButton img1 = holder.container.findViewById(R.id.document_img1);
				// The item rides on the button's tag so the listener reads the item bound now, not
				// the one present when the listener was made.
				img1.setTag(imageItem);
				img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AboutGridData adata = (AboutGridData)v.getTag();
						// The fixed surl value tells onAboutClick which of the two buttons was
						// pressed; the item itself is changed.
						adata.surl = "facebook"; //hardcode
						if (AboutActivity.sAboutActivity != null) {
							AboutActivity.sAboutActivity.onAboutClick(adata);
						}						
					}
				});
				ImageButton img2 = holder.container.findViewById(R.id.document_img2);
				img2.setTag(imageItem);
				img2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AboutGridData adata = (AboutGridData)v.getTag();
						adata.surl = "twitter"; //hardcode
						if (AboutActivity.sAboutActivity != null) {
							AboutActivity.sAboutActivity.onAboutClick(adata);
						}						
					}
				});
				
			}
		}
		return vi;
	}
	/**
	 * Tints the whole progress drawable, unlike the older path, which tints one layer only.
	 */
	@SuppressLint("NewApi")
	private void draw_stars_lollipop(RatingBar rating) {
		Drawable stars = rating.getProgressDrawable();
		stars.setTint(Color.parseColor("#ffd93600")); //hardcode
		
	}

}
