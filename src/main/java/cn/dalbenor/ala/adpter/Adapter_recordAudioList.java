/*
 * Lists recorded audio files, one row per MediaFileInfo showing its name, its duration text and
 * its recording date. Tapping a row opens the audio playback activity. The row's file path travels
 * to that activity as the "recordFilePath" intent extra. Child views are cached in a Holder kept
 * as each row view's tag.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_audioPlay;
import cn.dalbenor.ala.data.MediaFileInfo;

import java.util.ArrayList;
import java.util.List;

public class Adapter_recordAudioList extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list with its argument, which may be null; getCount then
	 * reports zero rows.
	 */
	List<MediaFileInfo> mListMediaFile = new ArrayList<MediaFileInfo>();

	public Adapter_recordAudioList(List<MediaFileInfo> listMediaFile, Context context) {
		mListMediaFile = listMediaFile;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mListMediaFile == null ? 0 : mListMediaFile.size();
	}

	@Override
	public Object getItem(int position) { return mListMediaFile.get(position); }
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.activity_record_list_item, null);
			holder = new Holder();
			holder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayout);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_long_time = (TextView) convertView.findViewById(R.id.tv_long_time);
			holder.tv_record_date = (TextView) convertView.findViewById(R.id.tv_record_date);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_name.setText(mListMediaFile.get(position).getName());
		holder.tv_long_time.setText(mListMediaFile.get(position).getTime());
		holder.tv_record_date.setText(mListMediaFile.get(position).getDates());
		holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Activity_audioPlay.class);
				// The path is read at tap time rather than at bind time, so it reflects what the
				// list holds when the user clicks.
				String recordPath = mListMediaFile.get(position).getPath();
				
				intent.putExtra("recordFilePath", recordPath);
				// Starting an activity from a Context that is not an Activity needs
				// FLAG_ACTIVITY_NEW_TASK. No flag is set here, so the context passed in is
				// expected to be an Activity.
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	class Holder {
		RelativeLayout relativeLayout;
		TextView tv_name;
		TextView tv_long_time;
		TextView tv_record_date;
	}
}
