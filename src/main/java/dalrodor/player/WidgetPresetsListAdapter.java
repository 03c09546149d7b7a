/*
 * Backs a list of widget presets, where each row is a map read by keys taken from string
 * resources. getView fills a two-TextView row with a 1-based number and the title. For positions
 * past the end of the list it shows a Loading... row instead, and tags that row's views with the
 * adapter so placeholders can be told apart.
 */
package dalrodor.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class WidgetPresetsListAdapter extends BaseAdapter {
private Context mContext;
private LayoutInflater mInflater = null;
private ArrayList<Map<String, Object>> mArrayList = null;

public WidgetPresetsListAdapter(Context context, ArrayList<Map<String, Object>> arrayList) {
	init(context, arrayList);
}
private void init(Context context, ArrayList<Map<String, Object>> arrayList) {
    mArrayList = arrayList;
    mContext = context;
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}

@Override
public int getCount() {
	return(mArrayList.size());
}
@Override
public Map<String, Object> getItem(int position) {
	// Out-of-range positions, negative or past the end, give null rather than an exception.
	if(position >= 0 && mArrayList.size() > position) {
		return(mArrayList.get(position));
	} else {
		return(null);
	}
}
@Override
public long getItemId(int position) {
	return (long)position;
}
@Override
public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;
	boolean bLoading = false;
	
	// A position at or beyond the size has no map behind it, so a placeholder row is drawn.
	if(mArrayList.size() <= position) {
		bLoading = true;
	}
	
	int nResId = R.layout.widget_presets_item;
	TextView tvNo = null;
	TextView tvName = null;
	LinearLayout llayoutRow;
	if(convertView==null) {
			// The layout root must be a LinearLayout whose first two children are the number and
			// title TextViews.
			llayoutRow = (LinearLayout)mInflater.inflate(nResId, parent, false);
	} else {
		llayoutRow = (LinearLayout)view;
	}
	if(llayoutRow!=null) {
		tvNo = (TextView)llayoutRow.getChildAt(0);
		tvName = (TextView)llayoutRow.getChildAt(1);
	}

	if(!bLoading) {
		int nTvNoBgId = R.drawable.img_menuitem_wg_station;
		Map<String, Object> map = mArrayList.get(position);
		Object objId = map.get(mContext.getString(R.string.key_menuitem_id));
		
		if(objId!=null) {
			if(objId.hashCode()!=0)	{
				nTvNoBgId = R.drawable.img_menuitem_wg_station;
			}
		}

		final String TAG_NULL_ICON = null;
		if(tvNo!=null) {
			// Numbering starts at 1; position 0 shows 1.
			tvNo.setText(String.valueOf(position+1));
			tvNo.setBackgroundResource(nTvNoBgId);
			// A null tag marks a data row, while placeholder rows carry the adapter itself, so a
			// recycled view is retagged either way.
			tvNo.setTag(TAG_NULL_ICON);
		}
		if(tvName!=null) {
			tvName.setText((String)map.get(mContext.getString(R.string.key_menuitem_title)));
			tvName.setTag(TAG_NULL_ICON);
		}
	} else {
		final Object TAG_LOADING = this; 
		final String STR_LOADING = "Loading...";
		if(tvNo!=null) {
			tvNo.setText(STR_LOADING);
			tvNo.setTag(TAG_LOADING);
		}
		if(tvName!=null) {
			tvName.setText(STR_LOADING);
			tvName.setTag(TAG_LOADING);
		}
	}

	return(llayoutRow);
}
}
