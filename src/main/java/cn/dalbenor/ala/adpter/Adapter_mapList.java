/*
 * Offers a fixed two-row list of map providers, each row with a radio button, and saves the tapped
 * provider's name in the public _selectedMapName field. That field stays null until the first tap.
 * Row views are reused through a Holder tag. The click handler climbs from the radio button to the
 * owning ListView and sets the check state of every attached row.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;

public class Adapter_mapList extends BaseAdapter{
	Context mContext;
	public String _selectedMapName;
	public Adapter_mapList(Context context){
		mContext = context;
	}
	@Override
	public int getCount() {
		// There are always two rows. getItem maps position 0 to GoogleMap and every other position
		// to GaodeMap.
		return 2;
	}
	@Override
	public Object getItem(int position) {
		return (position==0)? "GoogleMap":"GaodeMap";
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_map_list, null);
			holder = new Holder();
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			holder.tv_map_name = (TextView)convertView.findViewById(R.id.tv_map_name);
			holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn_select_map);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.tv_map_name.setText(getItem(position).toString());
		holder.rbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check only the tapped row's button and remember its map name
				View itemView = (View)((View) v.getParent()).getParent();
				ListView lv = (ListView)itemView.getParent();
				for (int i=0; i<lv.getChildCount(); i++) {
					View itemViewTemp = lv.getChildAt(i);
					Holder holder = (Holder)itemViewTemp.getTag();
					holder.rbtn.setChecked(itemViewTemp==itemView);
					
					if (itemViewTemp == itemView) {
						// The name is read back from the row's TextView, so it is the same string
						// getItem gave for that row.
						_selectedMapName = holder.tv_map_name.getText().toString();
						
					}
				}
				
				notifyDataSetChanged();
			}
		});
		
		
		return convertView;
	}
	class Holder {
		RelativeLayout relativeLayout;
		TextView tv_map_name;
		RadioButton rbtn;
	}

}
