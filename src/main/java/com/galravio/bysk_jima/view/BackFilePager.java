/*
 * Shows a list of playback file entries as a pager page and, when a row is tapped, marks that row
 * in its adapter and asks the hosting MainActivity to request that file. The list comes from the
 * constructor or from updateData, which builds a new adapter each time. init builds the first
 * adapter and sets the background. The context must be a MainActivity, because clicks cast it to
 * one.
 */
package com.galravio.bysk_jima.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.bysk_jima.MainActivity;
import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.adapter.PlaybackFileAdapter;
import com.galravio.bysk_jima.bean.BackFile;
import com.galravio.bysk_jima.interfas.BasePager;

import java.util.ArrayList;
import java.util.List;

public class BackFilePager extends BasePager implements AdapterView.OnItemClickListener {

	private PlaybackFileAdapter mAdapter;
	private Context mContext;
	private ListView mListView;
	private List<BackFile.ListFile> mList = new ArrayList<BackFile.ListFile>();
	
	public BackFilePager(Context context,List<BackFile.ListFile> list) {
		this.mContext = context;
		this.mListView = new ListView(context);
		this.mList = list;
		this.mListView.setOnItemClickListener(this);
	}
	
	public BackFilePager(Context context) {
		this.mContext = context;
		this.mListView = new ListView(context);
		// Only this constructor removes the row dividers, and its list stays empty until
		// updateData supplies one.
		this.mListView.setDivider(null);
		this.mListView.setOnItemClickListener(this);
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
	
	public void updateData(List<BackFile.ListFile> list){
		this.mList = list;
		mAdapter = new PlaybackFileAdapter(mContext, mList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mList, the same list the current adapter was built from, so the tapped
		// row and the requested entry match.
		mAdapter.setSelect(position);
		((MainActivity)mContext).requestBackFile(mList.get(position));
	}
	
}
