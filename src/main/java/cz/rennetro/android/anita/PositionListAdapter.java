/*
 * Adapts a list of dog route positions for a list view, one row per position, showing its time and
 * its formatted latitude and longitude. A null list shows as empty, and recycled row views are
 * refilled rather than inflated again.
 */
package cz.rennetro.android.anita;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.rennetro.android.anita.data.Dog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PositionListAdapter extends BaseAdapter {

	private Context context;
	private List<Dog.RouteTimePosition> routeTimePositions;
	private LayoutInflater inflater;
	private SimpleDateFormat sdf;

	public PositionListAdapter(Context context, List<Dog.RouteTimePosition> routeTimePositions) {
		this.context = context;
		this.routeTimePositions = routeTimePositions;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Formats timestamps as date then 24-hour time to the second, in the device's time zone.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return routeTimePositions != null ? routeTimePositions.size() : 0;
	}

	@Override
	public Dog.RouteTimePosition getItem(int position) {
		Dog.RouteTimePosition item = null;

		if (routeTimePositions != null) {
			// Locking the list keeps the size check and the get consistent, but only against
			// writers that lock the same list object.
			synchronized (routeTimePositions) {
				// A position past the end gives null instead of throwing.
				if (position < getCount()) {
					item = routeTimePositions.get(position);
				}
			}
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled view is given; otherwise the old view's
			// text fields are overwritten below.
			convertView = inflater.inflate(R.layout.item_position_list, null);
		}

		TextView time = (TextView) convertView.findViewById(R.id.pos_time);
		TextView lat = (TextView) convertView.findViewById(R.id.pos_lat);
		TextView lng = (TextView) convertView.findViewById(R.id.pos_lng);
		Dog.RouteTimePosition rtp = getItem(position);

		// For a null item, a recycled row keeps its previous text.
		if (rtp != null) {
			time.setText(sdf.format(new Date(rtp.timestamp)));
			lat.setText(PositionStringUtil.latStr(rtp.position.latitude));
			lng.setText(PositionStringUtil.lngStr(rtp.position.longitude));
		}

		return convertView;
	}

}
