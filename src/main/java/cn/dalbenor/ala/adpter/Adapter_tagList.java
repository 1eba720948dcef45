/*
 * Binds a list of DeviceInfo records to rows showing name, MAC, header image, a connect switch,
 * live connection state and a five-bar signal meter. Live state is looked up from BT.getTag by MAC
 * each time a row is bound, so rows are only as fresh as the last notifyDataSetChanged. Tapping
 * either of two row areas opens Activity_tagDetail with the MAC and name. Tapping the switch area
 * flips _needConnect, saves it with DBTable_DeviceList.update, passes it to BT.setNeedConnect and
 * redraws the list. The constructor keeps the caller's list itself, so changes made to it
 * elsewhere appear on the next redraw.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_tagDetail;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import java.util.ArrayList;
import java.util.List;

public class Adapter_tagList extends BaseAdapter{
    /**
     * Replaced by the constructor argument, which may be null; getCount then reports zero rows.
     */
    List<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
    /**
     * Used to inflate rows, load header bitmaps and start the detail activity.
     */
    Context mContext;

    public Adapter_tagList(List<DeviceInfo> mListDevcies, Context context){
        this.mDeviceInfoList = mListDevcies;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mDeviceInfoList == null ? 0 : mDeviceInfoList.size();
    }

    @Override
    public Object getItem(int index) {
        return mDeviceInfoList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so it does not follow a device if the list is reordered.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // Child views are looked up once per inflated row and kept in a Holder set as the view's
        // tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_tag_list, null);
            holder = new Holder();

            holder.ivConnetion = (ImageView) convertView.findViewById(R.id.iv_connetion);
            holder.rl_go_me_view=(RelativeLayout) convertView.findViewById(R.id.rl_go_me_view);
            holder.rl_tag_list_item=(RelativeLayout) convertView.findViewById(R.id.rl_tag_list_item);
            holder.rl_tag_connection_button=(RelativeLayout) convertView.findViewById(R.id.rl_tag_connection_button);
            holder.iv_devices_logo = (ImageView) convertView.findViewById(R.id.iv_devices_logo);
            holder.ivSignalNumber_01= (ImageView) convertView.findViewById(R.id.iv_signalNumber_01);
            holder.ivSignalNumber_02 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_02);
            holder.ivSignalNumber_03 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_03);
            holder.ivSignalNumber_04 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_04);
            holder.ivSignalNumber_05 = (ImageView) convertView.findViewById(R.id.iv_signalNumber_05);
            holder.tvDevicesName = (TextView) convertView.findViewById(R.id.tv_tag_name);
            holder.tvDevicesMac= (TextView) convertView.findViewById(R.id.tv_tag_mac);
            holder.tvState=(TextView) convertView.findViewById(R.id.tv_tag_connection_state);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // Final so the click listeners below capture this record; they are set again on every
        // bind, so a recycled row never keeps a listener for its previous device.
        final DeviceInfo thisDeviceInfo = mDeviceInfoList.get(position);
        Tag t=BT.getTag(thisDeviceInfo._mac);
        // With no live Tag for this MAC all signal bars are shown off.
        if(t!=null){
            // BT.calculateSignalGrid turns the averaged RSSI into a bar count; updateSignalGrid
            // lights bars only for 1 to 5 and shows all bars off for any other value.
            int rssiLevel= BT.calculateSignalGrid(t.getRssiAverageNew());
            updateSignalGrid(holder,rssiLevel);
        }else{
            updateSignalGrid(holder,0);
        }
        holder.tvDevicesMac.setText(thisDeviceInfo._mac);
        holder.tvDevicesName.setText(thisDeviceInfo._name);
        Bitmap bitmap= Img.getTagHeaderBitmap(mContext,thisDeviceInfo._mac);
        holder.iv_devices_logo.setImageBitmap(bitmap);
        if (thisDeviceInfo._needConnect) {
            holder.ivConnetion.setImageResource(R.drawable.kaiguan_open);
        } else {
            holder.ivConnetion.setImageResource(R.drawable.kaiguan_close);
        }

        // The null check comes first so the later branches can call getConnectStatus; any status
        // outside these four leaves the text and color the recycled row last had.
        if(t==null||t.getConnectStatus()== TagConnectStatus.Disconnected) {
            holder.tvState.setText(R.string.tag_list_item_disconnected_state_text);
            holder.tvState.setTextColor(Color.parseColor("#ffaa00"));
        }else if(t!=null&&t.getConnectStatus()==TagConnectStatus.Connecting) {
            holder.tvState.setText(R.string.tag_list_item_connecting_state_text);
            holder.tvState.setTextColor(Color.parseColor("#ffaa00"));
        }else if(t!=null&&t.getConnectStatus()==TagConnectStatus.Connected){
            holder.tvState.setText(R.string.tag_list_item_connected_state_text);
            holder.tvState.setTextColor(Color.parseColor("#55dd00"));
        }else if(t!=null&&t.getConnectStatus()== TagConnectStatus.Disconnecting){
            holder.tvState.setText(R.string.tag_list_item_disconnecting_state_text);
            holder.tvState.setTextColor(Color.parseColor("#ffaa00"));
        }

        // One listener serves both the right-hand area and the whole row, so both open the same
        // detail screen.
        View.OnClickListener onGoToMain = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Activity_tagDetail.class);
                intent.putExtra(Const.KEY_DEVICES_MAC, thisDeviceInfo._mac);
                intent.putExtra(Const.KEY_DEVICES_NAME, thisDeviceInfo._name);
                mContext.startActivity(intent);
            }
        };
        holder.rl_go_me_view.setOnClickListener(onGoToMain);
        holder.rl_tag_list_item.setOnClickListener(onGoToMain);

        holder.rl_tag_connection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the flag in place, so the same object held in the adapter's list changes
                // too.
                thisDeviceInfo._needConnect=thisDeviceInfo._needConnect?false:true;
                Log.d("DalbenorLog","切换连接："+thisDeviceInfo._needConnect);
                // The new flag is saved before BT is told, so the stored value and the live
                // connection request match once both calls return.
                DBTable_DeviceList.update(thisDeviceInfo);
                BT.setNeedConnect(thisDeviceInfo._mac, thisDeviceInfo._needConnect);

                if(thisDeviceInfo._needConnect) {
                    holder.ivConnetion.setImageResource(R.drawable.kaiguan_open);
                    // Rebinds every visible row, so the switch icon is redrawn from _needConnect
                    // even though it was just set here.
                    Adapter_tagList.this.notifyDataSetChanged() ;

                }else{
                    holder.ivConnetion.setImageResource(R.drawable.kaiguan_close);
                    Adapter_tagList.this.notifyDataSetChanged() ;
                }
            }
        });

        return convertView;
    }

    void updateSignalGrid(Holder holder,int gridNum){
        // All five bars are reset to their off images first, so a recycled row that showed more
        // bars is cleared before the new count is applied.
        holder.ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_01);
        holder.ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_03);
        holder.ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_05);
        holder.ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_07);
        holder.ivSignalNumber_05.setImageResource(R.drawable.wuxianlianjie_09);

        // Case n lights bars 1 through n; for example gridNum 3 gives images _02, _04 and _06 on
        // bars 1 to 3, while bars 4 and 5 keep _07 and _09.
        switch (gridNum) {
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
     * Caches one row's child views so getView can reuse them when Android hands back a recycled
     * row.
     */
    class Holder {
        ImageView ivConnetion;
        RelativeLayout rl_go_me_view;
        RelativeLayout rl_tag_list_item;
        RelativeLayout rl_tag_connection_button;
        ImageView iv_devices_logo;
        ImageView ivSignalNumber_01,ivSignalNumber_02,ivSignalNumber_03,ivSignalNumber_04,ivSignalNumber_05;
        TextView tvDevicesName;
        TextView tvDevicesMac;
        TextView tvState;
    }
}
