/*
 * Shows the side list of tabs and reports choices to MainActivity. onActivityCreated adds one row,
 * in a fixed order, for each tab whose integer resource is 1, and takes the initial selection from
 * SharedSettings. The adapter colors the selected row and turns a touch release into a selection,
 * which MainActivity may replace through onUpdate. It also measures row text so the activity can
 * size the panel once the last row is drawn. select and notify_changed let the activity change the
 * selection and redraw from outside.
 */
package veg.network.mediaplayer.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

public class FilterListFragment extends ListFragment {
	/**
	 * Static so the one-argument getNameofViewMode works without a context; set in
	 * onActivityCreated, and until then that overload returns an empty string.
	 */
	static Context context = null;
	public static String getNameofViewMode(ViewMode _mode)
	{
		if (context == null)
		{
			return "";
		}
		return getNameofViewMode(context, _mode);
	}
	/**
	 * Starts from the files tab name, which VM_Files and the default case keep. Stream and record
	 * names come from MainActivity, the others from string resources, and a null context gives an
	 * empty string.
	 */
	public static String getNameofViewMode(Context _context, ViewMode _mode)
	{
		if (_context == null)
		{
			return "";
		}
		String name = _context.getResources().getString(R.string.tab_name_files);
		switch(_mode)
		{
		case VM_Files:
		{
			break;
		}
		case VM_Streams:
		{
			name = MainActivity.GetNameStream(_context);
			break;
		}
		case VM_Cams:
		{
			name = _context.getResources().getString(R.string.tab_name_cameras);
			break;
		}
		case VM_Recorded:
		{
			name = MainActivity.GetNameRecord(_context);
			break;
		}
		case VM_M3U:
		{
			name = _context.getResources().getString(R.string.tab_name_m3u);
			break;
		}
		case VM_WiFi:
		{
			name = _context.getResources().getString(R.string.tab_name_wifitransfer);
			break;
		}
		case VM_Settings:
		{
			name = _context.getResources().getString(R.string.action_settings);
			break;
		}
		case VM_Help:
		{
			name = _context.getResources().getString(R.string.action_help);
			break;
		}
		case VM_Exit:
		{
			name = _context.getResources().getString(R.string.action_exit);
			break;
		}
		default:
			break;
		}
		return name;
	}
	public static final String TAG = "FilterListFragment";
	public enum ViewMode {VM_Files, VM_Streams, VM_Cams, VM_Recorded, VM_M3U, VM_WiFi, VM_Settings, VM_Help, VM_Exit};
	/**
	 * tag holds the name computed when the row was added; it is used only to measure width, while
	 * the shown title is looked up again in getView.
	 */
	private class TabItem {
		public String tag;
		public int iconRes;
		public ViewMode imode;

		public TabItem(String tag, int iconRes, ViewMode imode) {
			this.tag = tag;
			this.iconRes = iconRes;
			this.imode = imode;
		}
	}
	/**
	 * last_item is the mode of the last row added and tells getView when measuring is done;
	 * selected_tag is the mode to highlight; selected_view is the row currently colored as
	 * selected.
	 */
	ViewMode last_item = ViewMode.VM_Settings;
	ViewMode selected_tag = ViewMode.VM_Files;
	View selected_view = null;
	public class TabAdapter extends ArrayAdapter<TabItem> {

		public TabAdapter(Context context) {
			super(context, 0);
		}
		
		/**
		 * Moves the highlight: the old row's title returns to the normal color and the new row
		 * turns red, while null only clears the old row. Nothing happens when the view is already
		 * the selected one.
		 */
		public void onSelectView(View view)
		{
			if(selected_view != view)
			{
				if(selected_view != null)
				{
					TextView title = selected_view.findViewById(R.id.row_title);
					title.setTextColor(Color.parseColor("#010101"));
				}
				selected_view = view;
				if(selected_view != null)
				{
					TextView title = selected_view.findViewById(R.id.row_title);
					title.setTextColor(Color.parseColor("#d50000"));
				}
			}
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the tag, title, color and touch listener are set again on
			// every call rather than only when the row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.filterrow, null);
			}
			TabItem si  = getItem(position);
			ImageView icon = convertView.findViewById(R.id.row_icon);
			icon.setImageResource(si.iconRes);
			TextView title = convertView.findViewById(R.id.row_title);
			MainActivity sac = (MainActivity)getActivity();
			//1. keep the item in the view tag
			convertView.setTag(si);
			
			//2. set the name of the item
			title.setText(getNameofViewMode(si.imode));
			
			//3. highlight the selected item
			if(selected_tag == si.imode)
			{
				onSelectView(convertView);
			}
			else if(selected_view == convertView)
			{
				// a recycled row that showed the selected tab goes back to the normal color
				onSelectView(null);
			}
			
			//4. notify the activity when the tab is touched
			convertView.setOnTouchListener(new View.OnTouchListener() {
			    // A tab is selected when the touch is released. The row keeps the press so that
			    // the release reaches it; a scroll of the list takes the gesture over (cancel) and
			    // selects nothing.
			    public boolean onTouch(View view, MotionEvent event) {
			    	if(event.getAction() != MotionEvent.ACTION_UP)
			    		return event.getAction() == MotionEvent.ACTION_DOWN;
			    	TabItem si = (TabItem)view.getTag();
			    	selected_tag = si.imode;
			    	onSelectView(view);
			    	MainActivity sa = (MainActivity)getActivity();
			    	if(sa != null)
			    	{
			    		// MainActivity may answer with a different mode than the one touched; that
			    		// mode then becomes selected, and the list is redrawn so its row gets the
			    		// highlight.
			    		ViewMode tmp_mode = sa.onUpdate(si.imode);
			    		if(tmp_mode != si.imode)
			    		{
			    			selected_tag = tmp_mode;
			    			notify_changed();
			    		}
			    	}
			    	return false;
			    }
			});
			
			
			//5. measure the widest text and report it once the last item is shown
			if(is_check_text_bounds)
			{
				Rect bounds = new Rect();
				Paint textPaint = title.getPaint();
				textPaint.getTextBounds(si.tag, 0, si.tag.length(), bounds);
				int width = bounds.width();
				if(width > text_width_max)
				{
					text_width_max = width;
				}
				if(si.imode == last_item)
				{
					is_check_text_bounds = false;
					if(sac!=null && text_width_max>0)
					{
						sac.onUpdateSlideSize(text_width_max);
					}
				}
			}
			
			return convertView;
		}
	}
	boolean is_check_text_bounds = true;
	int text_width_max = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filterlist, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//take the selected tab from the shared settings
		if(SharedSettings.getInstance().selectedTabNum == 2)
		{
			selected_tag = ViewMode.VM_Recorded;
		}else
			if(SharedSettings.getInstance().selectedTabNum == 1)
			{
				selected_tag = ViewMode.VM_Streams;
			}
		is_check_text_bounds = true;
		context = getActivity();
		TabAdapter adapter = new TabAdapter(getActivity());
		// A tab appears only when its resource equals 1, and last_item ends as the last enabled
		// tab in this order, so settings is last whenever it is enabled.
		if(1 == getResources().getInteger(R.integer.tab_files))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_Files);
			adapter.add(new TabItem(tmpname, R.drawable.s_files, ViewMode.VM_Files));
			last_item = ViewMode.VM_Files;
		}
		if(1== getResources().getInteger(R.integer.tab_streams))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_Streams);
			adapter.add(new TabItem(tmpname, R.drawable.s_streams, ViewMode.VM_Streams));
			last_item = ViewMode.VM_Streams;
		}
		if(1 == getResources().getInteger(R.integer.tab_cams))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_Cams);
			adapter.add(new TabItem(tmpname, R.drawable.s_world_cams, ViewMode.VM_Cams));
			last_item = ViewMode.VM_Cams;
		}
		if(1== getResources().getInteger(R.integer.tab_records))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_Recorded);
			adapter.add(new TabItem(tmpname, R.drawable.s_myrecords, ViewMode.VM_Recorded));
			last_item = ViewMode.VM_Recorded;
		}
		if(1== getResources().getInteger(R.integer.tab_m3u))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_M3U);
			adapter.add(new TabItem(tmpname, R.drawable.s_m3u, ViewMode.VM_M3U));
			last_item = ViewMode.VM_M3U;
		}
		if(1== getResources().getInteger(R.integer.tab_upload))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_WiFi);
			adapter.add(new TabItem(tmpname, R.drawable.s_fuploader, ViewMode.VM_WiFi));
			last_item = ViewMode.VM_WiFi;
		}
    	
		if(1== getResources().getInteger(R.integer.tab_settings))
		{
			String tmpname = getNameofViewMode(ViewMode.VM_Settings);
			adapter.add(new TabItem(tmpname, R.drawable.s_settings, ViewMode.VM_Settings));
			last_item = ViewMode.VM_Settings;
		}
		
		setListAdapter(adapter);
	}
	
	/**
	 * Lets the activity move the highlight; the redraw makes getView recolor the rows by
	 * selected_tag.
	 */
	public void select(ViewMode tag)
	{
		selected_tag = tag;
		notify_changed();
	}
	
	/**
	 * Does nothing before onActivityCreated has set the list adapter.
	 */
	public void notify_changed()
	{
		TabAdapter sa = (TabAdapter)getListAdapter();
    	if(sa != null)
    	{
    		sa.notifyDataSetChanged();
    	}
	}
}
