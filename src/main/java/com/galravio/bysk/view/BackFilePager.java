/*
 * Shows a list of playback files in a ListView and hands a tapped entry to the hosting activity
 * for playback. The host builds the pager and calls init to attach a PlaybackFileAdapter over the
 * current list. Later it can call updateData to swap in a new list with a fresh adapter. getView
 * returns the ListView for a pager adapter to place.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.adapter.PlaybackFileAdapter;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener {

    private Context mContext;
    private ListView mListView;
    private PlaybackFileAdapter mAdapter;
    /**
     * Starts empty so init can build an adapter even when no list is passed in.
     */
    private List<BackFile.ListFile> mList = new ArrayList<>();

    public BackFilePager(Context mContext) {
        this.mContext = mContext;
        mListView = new ListView(mContext);
        // The other constructor skips this, so its rows keep the default divider.
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
    }

    public BackFilePager(Context mContext,List<BackFile.ListFile> mList) {
        this.mContext = mContext;
        mListView = new ListView(mContext);
        // Only the reference is stored, so the caller and this pager share one list.
        this.mList = mList;
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void init() {
        // Must run before any item click, because onItemClick calls mAdapter.
        mAdapter = new PlaybackFileAdapter(mContext,mList);
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundResource(R.drawable.background_white);
    }

    @Override
    public void initData() {

    }

    @Override
    public View getView() {
        return mListView;
    }

    @Override
    public void onDestroy() {

    }


    public void updateData(List<BackFile.ListFile> list){
        mList = list;
        // A new adapter replaces the old one instead of updating it, so any state the old adapter
        // kept is discarded with it.
        mAdapter = new PlaybackFileAdapter(mContext,mList);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mList, the list the adapter was built from. mContext must be a
        // MainActivity, or the cast below throws ClassCastException.
        mAdapter.setSelect(position);
        //点击item播放对应视频文件
        ((MainActivity)mContext).requestBackFile(mList.get(position));
    }
}
