package com.galravio.bysk_jima.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.bean.BackFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 录像文件列表适配器
 */
public class PlaybackFileAdapter extends BaseAdapter {

    private Context mContext;
    private List<BackFile.ListFile> mList;
    private int mSelect = -1;    //选中的行
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");

    public PlaybackFileAdapter(Context context, List<BackFile.ListFile> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * 设置选中的行
     */
    public void setSelect(int position) {
        mSelect = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_playback_file, parent, false);
        }
        BackFile.ListFile file = mList.get(position);
        TextView nameTv = (TextView) convertView.findViewById(R.id.item_file_name);
        TextView timeTv = (TextView) convertView.findViewById(R.id.item_file_time);
        nameTv.setText("通道" + file.channel + "  " + (file.fileName == null ? "" : file.fileName));
        timeTv.setText(mDateFormat.format(new Date(file.begintime)) + " - " + mTimeFormat.format(new Date(file.endtime)));
        convertView.setBackgroundColor(position == mSelect ? Color.parseColor("#CCE5FF") : Color.WHITE);
        return convertView;
    }
}
