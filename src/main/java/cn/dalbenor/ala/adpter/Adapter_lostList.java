/*
 * Feeds a list view with one row per LostInfo entry, showing its address, a 1-based row number,
 * its name, its lost time and a header bitmap looked up by MAC. The list reference is kept exactly
 * as passed in, with no copy, so whoever changes that list must call notifyDataSetChanged. getView
 * builds a row's child views once and caches them in a Holder stored as the row view's tag, so
 * reused rows only rebind text and image.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.utils.Img;

import java.util.List;

public class Adapter_lostList extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater;
	List<LostInfo> _losts;

	public Adapter_lostList(List<LostInfo> lostInfos, Context context) {
		_losts = lostInfos;
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty one, so the list view asks for no rows.
		return _losts == null ? 0 : _losts.size();
	}

	@Override
	public Object getItem(int position) { return _losts.get(position); }
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Child views are inflated and looked up only for a new row; a recycled row brings its
		// Holder back through the tag, which skips the findViewById calls.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.activity_lost_list_item, null);
			holder = new Holder();
			holder.rl_location_infor = (RelativeLayout) convertView.findViewById(R.id.rl_location_infor);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_devices_name = (TextView) convertView.findViewById(R.id.tv_tag_name);
			holder.tv_lost_time = (TextView) convertView.findViewById(R.id.tv_lost_time);
			holder.iv_devices_logo = (ImageView) convertView.findViewById(R.id.iv_devices_logo);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_address.setText(_losts.get(position)._addr);
		// The shown number is 1-based: position 0 displays "1" and position 4 displays "5".
		holder.tv_count.setText("" + (position + 1));
		holder.tv_devices_name.setText(_losts.get(position).getName());
		holder.tv_lost_time.setText(_losts.get(position).getTime().toLocaleString());
		Bitmap bitmap = Img.getTagHeaderBitmap(mContext, _losts.get(position)._mac);
		holder.iv_devices_logo.setImageBitmap(bitmap);
		holder.rl_location_infor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}
	/**
	 * Holds one row's child views and is stored as that row view's tag.
	 */
	class Holder {
		ImageView iv_devices_logo;
		TextView tv_address;
		TextView tv_count;
		TextView tv_devices_name;
		TextView tv_lost_time;
		RelativeLayout rl_location_infor;
	}
}
