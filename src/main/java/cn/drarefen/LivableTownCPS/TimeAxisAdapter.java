/*
 * Turns a list of maps into rows of the timeaxis_item layout, setting each row's title and content
 * text from the map's title and content entries.
 */
package cn.drarefen.LivableTownCPS;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/*
 * 服务进度时间轴
 */
public class TimeAxisAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> list;

	public TimeAxisAdapter(Context context, List<HashMap<String, Object>> list) {
		this.mInflater = LayoutInflater.from(context);
		// The caller's list is stored as given, so changes the caller makes to it appear after
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row caches its two TextViews in a ViewHolder set as its tag; recycled rows reuse
		// them instead of searching again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.timeaxis_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		// A map without a title or content entry makes get return null, and toString then throws.
		holder.title.setText(map.get("title").toString());
		holder.content.setText(map.get("content").toString());
		return convertView;
	}

	public final class ViewHolder {
		public TextView title;
		public TextView content;
	}
}
