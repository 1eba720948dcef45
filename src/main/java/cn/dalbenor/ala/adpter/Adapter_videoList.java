/*
 * Binds a list of MediaFileInfo records to rows that show a name, a duration and a recording date.
 * Rows are recycled with the same view-holder pattern as the tag list, and each bind reads the
 * three texts from the item at the given position.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.MediaFileInfo;

import java.util.ArrayList;
import java.util.List;

public class Adapter_videoList extends BaseAdapter {
    /**
     * Replaced by the constructor argument; a null list is reported as zero rows.
     */
    List<MediaFileInfo> mListMediaFile = new ArrayList<MediaFileInfo>();
    Context mContext;
    LayoutInflater inflater;
    public Adapter_videoList(List<MediaFileInfo> listMediaFile, Context context) {
        this.mListMediaFile = listMediaFile;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list view shows nothing.
        return mListMediaFile == null ? 0 : mListMediaFile.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMediaFile.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // Views are found once per inflated row and stored in the tag; recycled rows reuse them.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.activity_record_list_item, null);
            holder = new Holder();

            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_long_time = (TextView) convertView.findViewById(R.id.tv_long_time);
            holder.tv_record_date = (TextView) convertView.findViewById(R.id.tv_record_date);

            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // All three texts are rewritten on every bind, so a recycled row never shows another
        // file's values.
        holder.tv_name.setText(mListMediaFile.get(position).getName());
        holder.tv_long_time.setText(mListMediaFile.get(position).getTime());
        holder.tv_record_date.setText(mListMediaFile.get(position).getDates());

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }

    /**
     * Holds the child views of one row so they are not looked up again on reuse.
     */
    class Holder{
        TextView         tv_name;
        TextView         tv_long_time;
        TextView         tv_record_date;
        RelativeLayout   relativeLayout;
    }

}
