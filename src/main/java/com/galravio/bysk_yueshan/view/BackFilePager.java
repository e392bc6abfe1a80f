/*
 * Shows a scrollable list of recorded files, using PlaybackFileAdapter as the row adapter over a
 * list of ListFile entries. A click marks that row selected in the adapter and passes the matching
 * entry to MainActivity.requestBackFile. Either init or updateData must create the adapter before
 * the first click, because the click handler reads it.
 */
package com.galravio.bysk_yueshan.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.galravio.bysk_yueshan.MainActivity;
import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.adapter.PlaybackFileAdapter;
import com.galravio.bysk_yueshan.bean.BackFile.ListFile;
import com.galravio.bysk_yueshan.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

/**
 * 录像文件
 *
 */
public class BackFilePager extends BasePager implements OnItemClickListener {
	
	private ListView mListView;
	private Context mContext;
	private PlaybackFileAdapter mAdapter;
	private List<ListFile> mList = new ArrayList<>();

	/**
	 * Starts with an empty list and a list view that draws no dividers.
	 */
	public BackFilePager(Context contenx) {
		mContext = contenx;
		mListView = new ListView(contenx);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so the adapter later built in init reads
	 * that same list.
	 */
	public BackFilePager(Context mContext, List<ListFile> mList2) {
		this.mContext = mContext;
		mListView = new ListView(mContext);
		mList = mList2;
		
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void init() {
		// The adapter is bound to whatever mList holds at this moment.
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
	 * Replaces the adapter instead of refreshing the old one, so the list passed here becomes what
	 * onItemClick indexes into.
	 */
	public void updateData(List<ListFile> mList) {
		this.mList = mList;
		mAdapter = new PlaybackFileAdapter(mContext, mList);
		mListView.setAdapter(mAdapter);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mList, the same list the current adapter shows; the cast requires
		// the context to be a MainActivity.
		mAdapter.setSelect(position);
		((MainActivity)mContext).requestBackFile(mList.get(position));
	}

}
