/*
 * Lists Bluetooth devices found during a search, showing each one's name, MAC, header bitmap and a
 * five-bar signal meter. The meter is computed from the Tag that BT holds for that MAC. Tapping a
 * row's add area does three things for a device not yet stored: it saves the device in
 * DBTable_DeviceList with _needConnect set, flags the MAC for connection in BT, then drops the
 * device from this list and shows a toast. Rows are recycled through a Holder tag, and
 * updateSignalGrid redraws the meter from its base images on each bind.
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
import android.widget.Toast;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;

import java.util.ArrayList;
import java.util.List;

public class Adapter_searchList extends BaseAdapter {
	final Context mContext;
	LayoutInflater inflater;
	String TAG = "DevicesSearchInforAdapter";
	List<DeviceInfo> _deviceInfoList = new ArrayList<>();

	public Adapter_searchList(List<DeviceInfo> listDevicesInfor, Context context) {
		_deviceInfoList = listDevicesInfor;
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here.
		return _deviceInfoList == null ? 0 : _deviceInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position out of range returns null instead of throwing; for example, position 3 in a
		// three-item list gives null.
		return (position >= 0 && position < _deviceInfoList.size()) ? _deviceInfoList.get(position) : null;
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A position outside the list returns a null view instead of raising an index exception.
		if (position >= 0 && position < _deviceInfoList.size()) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_search_tag_list, null);
				holder = new Holder();
				holder.rl_name_lastConnectTime = (RelativeLayout) convertView.findViewById(R.id.rl_name_lastConnectTime);
				holder.rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_devices_logo);
				holder.ivSignalNumber_01 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_01);
				holder.ivSignalNumber_02 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_02);
				holder.ivSignalNumber_03 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_03);
				holder.ivSignalNumber_04 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_04);
				holder.ivSignalNumber_05 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_05);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_tag_name);
				holder.tv_mac = (TextView) convertView.findViewById(R.id.tv_tag_mac);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final DeviceInfo thisDeviceInfo = _deviceInfoList.get(position);
			Tag tag = BT.getTag(thisDeviceInfo._mac);
			// The meter is updated only when BT holds a Tag for this MAC.
			if (tag != null) {
				// BT.calculateSignalGrid maps the averaged RSSI to a bar count, and
				// updateSignalGrid lights bars 1 through that count.
				int grid = BT.calculateSignalGrid(tag.getRssiAverageNew());
				updateSignalGrid(holder, grid);
			}

			holder.tv_name.setText(thisDeviceInfo._name);
			holder.tv_mac.setText(_deviceInfoList.get(position)._mac);
			Bitmap bitmap = Img.getTagHeaderBitmap(mContext, thisDeviceInfo._mac);
			holder.iv_logo.setImageBitmap(bitmap);
			holder.rl_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A MAC that is already stored is not inserted again, so repeated taps leave a
					// single database record. The device is removed from this list in both cases.
					if (!DBTable_DeviceList.exist(thisDeviceInfo._mac)) {
						// _needConnect is set on the object before the insert, so the stored
						// record carries it.
						thisDeviceInfo._needConnect = true;
						DBTable_DeviceList.insert(thisDeviceInfo);
						BT.setNeedConnect(thisDeviceInfo._mac, true);
					}
					// Removal uses the captured object rather than the position, so the correct
					// entry goes even if the list shifted after binding.
					_deviceInfoList.remove(thisDeviceInfo);
					// Refreshes the list so the removed row disappears and the rows after it move
					// up.
					notifyDataSetChanged();
					Toast.makeText(mContext, mContext.getString(R.string.add_tag_tag_is_added), Toast.LENGTH_SHORT).show();
				}
			});
			holder.rl_name_lastConnectTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}

			});
			view = convertView;
		}
		return view;
	}

	/**
	 * Resets all five bars to their base images, then puts lit images on the first signalNumber
	 * bars. For signalNumber 3, bars 1 to 3 switch to the even-numbered drawables and bars 4 and 5
	 * stay at base. Zero, negative numbers and values above 5 match no case and leave all five
	 * bars at base.
	 */
	void updateSignalGrid(Holder holder, int signalNumber) {
		holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_01);     //恢复到标准底图
		holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_03);
		holder.ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_05);
		holder.ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_07);
		holder.ivSignalNumber_05.setImageResource(R.drawable.wuxianlianjie_09);
		switch (signalNumber) {                     //强弱代表图层高度，信号强，图层高，颜色鲜明
			case 1:
				holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
				break;
			case 2:
				holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
				holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
				break;
			case 3:
				holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
				holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
				holder.ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
				break;
			case 4:
				holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
				holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
				holder.ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
				holder.ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_08);
				break;
			case 5:
				holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
				holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
				holder.ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
				holder.ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_08);
				holder.ivSignalNumber_05.setImageResource(R.drawable.wuxianlianjie_10);
				break;
		}
	}

	/**
	 * Holds one row's child views, with one ImageView for each meter bar, and is stored as the row
	 * view's tag.
	 */
	class Holder {
		RelativeLayout rl_name_lastConnectTime;
		RelativeLayout rl_add;
		ImageView iv_logo;
		ImageView ivSignalNumber_01;
		ImageView ivSignalNumber_02;
		ImageView ivSignalNumber_03;
		ImageView ivSignalNumber_04;
		ImageView ivSignalNumber_05;
		ImageView ivDeviceslogo;
		TextView tv_name;
		TextView tv_mac;
	}

}
