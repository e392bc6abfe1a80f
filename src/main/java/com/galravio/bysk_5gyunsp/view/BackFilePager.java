/*
 * Shows playback files in a plain ListView that getView hands out, filled by a PlaybackFileAdapter
 * that init builds over the current list. updateData swaps in a new list and a new adapter, and a
 * tap marks the row selected and passes that file to the hosting MainActivity.
 */
package com.galravio.bysk_5gyunsp.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk_5gyunsp.MainActivity;
import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.adapter.PlaybackFileAdapter;
import com.galravio.bysk_5gyunsp.bean.BackFile;
import com.galravio.bysk_5gyunsp.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener {
    private Context mContext;
    private PlaybackFileAdapter mAdapter;
    private ListView mListView;
    private List<BackFile.ListFile> mList =new ArrayList<>();

    public BackFilePager(Context context) {
        mContext = context;
        mListView = new ListView(context);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
    }
    /**
     * Keeps the caller's list reference as mList, and unlike the one-argument constructor it
     * leaves the ListView's default divider in place.
     */
    public BackFilePager(Context context,List<BackFile.ListFile> list) {
        mContext = context;
        mListView = new ListView(context);
        mList = list;
        mListView.setOnItemClickListener(this);
    }

    /**
     * Must run before the first tap, because onItemClick calls mAdapter, and only this method or
     * updateData sets it.
     */
    @Override
    public void init() {
        mAdapter= new PlaybackFileAdapter(mContext,mList);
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
     * Builds a new adapter instead of refreshing the old one, so any selection set on the old
     * adapter is not carried over.
     */
    public void updateData(List<BackFile.ListFile> datalist){
        mList = datalist;
        mAdapter= new PlaybackFileAdapter(mContext,mList);
        mListView.setAdapter(mAdapter);
    }
    /**
     * The context must be a MainActivity, and position indexes mList directly, so the adapter and
     * mList must hold the same list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setSelect(position);
        ((MainActivity)mContext).requestBackFile(mList.get(position));

    }

}
