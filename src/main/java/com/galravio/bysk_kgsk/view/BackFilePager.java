/*
 * Shows a list of playback files in a ListView built in code and passes a tapped entry on to the
 * hosting activity. A constructor builds the list view, init attaches a PlaybackFileAdapter over
 * the current list, and updateData swaps in a new list with a fresh adapter. getView hands the
 * list view to the pager host. A tap marks that row in the adapter and passes its file to
 * MainActivity.requestBackFile, so the context must be a MainActivity or the cast throws.
 */
package com.galravio.bysk_kgsk.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk_kgsk.MainActivity;
import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.adapter.PlaybackFileAdapter;
import com.galravio.bysk_kgsk.bean.BackFile;
import com.galravio.bysk_kgsk.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener{

    private ListView mListView;
    private Context mContext;
    private PlaybackFileAdapter mAdapter;
    /**
     * Starts empty so init can build an adapter before any query result arrives.
     */
    private List<BackFile.ListFile> mList = new ArrayList<>();


    public BackFilePager(Context context) {
        mContext = context;
        mListView = new ListView(mContext);
        mListView.setDivider(null);//去掉Listview的分割线
        mListView.setOnItemClickListener(this);
    }

    public BackFilePager(Context context, List<BackFile.ListFile> fileList) {
        mContext = context;
        mListView = new ListView(mContext);
        mList = fileList;
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void init() {
        mAdapter = new PlaybackFileAdapter(mContext, mList);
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

    /**
     * Builds a new adapter instead of refreshing the old one, so this also works before init has
     * run.
     */
    public void updateData(List<BackFile.ListFile> fileList){
        mList = fileList;
        mAdapter = new PlaybackFileAdapter(mContext, mList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setSelect(position);
        //请求视频文件
        ((MainActivity)mContext).requestBackFile(mList.get(position));
    }
}
