/*
 * Shows ringtones as rows with radio buttons and keeps one of them selected. A tap clears every
 * RingInfo's check flag, sets the tapped one, plays its sound through Mp3 and remembers it as the
 * current ring. Check state lives in the RingInfo objects rather than in the views, and
 * notifyDataSetChanged redraws every row from that model. getCurrenRings returns null until the
 * first tap unless setCurrenRings was called.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.RingInfo;
import cn.dalbenor.ala.utils.Mp3;

import java.util.ArrayList;
import java.util.List;

public class Adapter_ringList extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater;
	List<RingInfo>_rings = new ArrayList<>();
	RingInfo currenRings = null;

	public Adapter_ringList(List<RingInfo> listRings, Context context) {
		_rings = listRings;
		mContext = context;
	}

	@Override
	public int getCount() {
		return _rings == null ? 0 : _rings.size();
	}

	@Override
	public Object getItem(int position) { return _rings.get(position); }
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_ringing_list, null);
			holder = new Holder();
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			holder.tv_rings_name = (TextView)convertView.findViewById(R.id.tv_rings_name);
			holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn_select_ringing);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_rings_name.setText(_rings.get(position).getName());
		// The checked state is rebound from the model on every call, so a recycled row never shows
		// the check of the ring it held before.
		holder.rbtn.setChecked(_rings.get(position).isCheck());

		holder.rbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All flags are cleared before the tapped one is set, so after a tap exactly one
				// ring is checked.
				for(RingInfo rings:_rings){
					rings.setCheck(false);
				}
				_rings.get(position).setCheck(true);

				int rescoure = _rings.get(position).getResours();
				Mp3.play(rescoure, false);
				// This records the ring a caller can later read through getCurrenRings.
				setCurrenRings(_rings.get(position));
				// Redraws every row so the previously checked button turns off.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}
	class Holder {
		RelativeLayout relativeLayout;
		TextView tv_rings_name;
		RadioButton rbtn;

	}

	public RingInfo getCurrenRings() {
		return currenRings;
	}

	public void setCurrenRings(RingInfo currenRings) {
		this.currenRings = currenRings;
	}
}
