/*
 * Shows playback files as a list on one pager page and passes a tapped file to the hosting
 * activity. A constructor builds the ListView and registers this pager as its click listener. init
 * puts an adapter over the current list, and updateData swaps in a new list with a fresh adapter.
 * A tap marks the row as selected in the adapter and hands the matching entry to requestBackFile,
 * so the Context given to the constructor has to be a MainActivity.
 */
package com.galravio.bysk_weimai.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk_weimai.MainActivity;
import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.adapter.PlaybackFileAdapter;
import com.galravio.bysk_weimai.bean.BackFile;
import com.galravio.bysk_weimai.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener{

    private Context mContext;
    private PlaybackFileAdapter mAdapter;
    private List<BackFile.ListFile> mList;
    private ListView mListView;

    /**
     * Starts with an empty list and a ListView with no dividers. init must run before any tap,
     * because onItemClick uses the adapter that init creates.
     */
    public BackFilePager(Context mContext) {
        mList = new ArrayList<>();
        this.mContext = mContext;
        mListView = new ListView(mContext);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Keeps the caller's list as given and leaves the default dividers in place.
     */
    public BackFilePager(Context mContext,List<BackFile.ListFile> mList) {
        this.mContext = mContext;
        mListView = new ListView(mContext);
        this.mList = mList;
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void init() {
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

    /**
     * Replaces both the list and the adapter together, so the positions that onItemClick reads
     * always index the list now on screen.
     */
    public void  updateData(List<BackFile.ListFile> mList){
        this.mList = mList;
        mAdapter = new PlaybackFileAdapter(mContext,mList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mList directly because no header rows are added to this ListView.
        mAdapter.setSelect(position);
        ((MainActivity)mContext).requestBackFile(mList.get(position));
    }
}
