/*
 * Inflates a layout that holds a search button and forwards each tap on it to a listener supplied
 * by the caller. The constructor inflates the view, and init finds the button and wires its click.
 * A listener must be set before the first tap, because the handler calls it without a null check.
 */
package com.galravio.bysk_yueshan.view;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.interfas.BasePager;

public class SearchViewPager extends BasePager{

	private Activity mActivity;
	private View mView;
	private Button  mSearchBtn;
	
	private OnSearchOnClickListener searchOnClickListener;
	
	
	
	/**
	 * The listener is read only when a tap happens, so it can be set before or after init.
	 */
	public void setSearchOnClickListener (OnSearchOnClickListener  searchOnClickListener) {
		this.searchOnClickListener = searchOnClickListener;
	}
	public SearchViewPager(Activity mContent) {
		this.mActivity = mContent;
		mView = View.inflate(mActivity, R.layout.fragment_search_viewpager, null);
	}

	@Override
	public void init() {

		
		// The button exists only inside the inflated view, so this lookup depends on the
		// constructor having run first.
		mSearchBtn = (Button) mView.findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchOnClickListener.searchOnClickListener();
				
			}
		});
		
	}

	@Override
	public void initData() {

	}

	@Override
	public View getView() {

		return mView;
	}

	@Override
	public void onDestroy() {

	}
	
	/**
	 * Callback with no arguments; it reports only that the button was tapped.
	 */
	public interface OnSearchOnClickListener{
		public void  searchOnClickListener();
	}
}
